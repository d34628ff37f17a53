package com.solnomex.thesis.core

import java.math.BigInteger

/**
 * Just enough Uniswap V3 to buy, sell, quote and price a token against WETH, calldata built by hand.
 *
 *   Price    read from the pool's own `slot0`, the sqrt price in Q64.96, converted here.
 *
 * The router puts the recipient in the swap parameters, and unwrapping to raw ETH is an explicit
 * `unwrapWETH9` call.
 */
object UniswapV3 {

    /** The V3 router sentinel for "deliver to this contract". */
    const val ADDRESS_THIS = "0x0000000000000000000000000000000000000002"

    // Router calldata. Static shapes are spelled out as tuples, so the selector is derived rather
    // than hand-computed.
    private val EXACT_INPUT_SINGLE = Abi.selector(
        "exactInputSingle((address,address,uint24,address,uint256,uint256,uint160))"
    )
    /**
     * The quoter's tuple orders amountIn before fee, unlike the router's exactInputSingle, so the
     * two encoders are not interchangeable.
     */
    private val QUOTE_EXACT_INPUT_SINGLE = Abi.selector(
        "quoteExactInputSingle((address,address,uint256,uint24,uint160))"
    )
    /**
     * Unwraps the router's whole WETH balance, reverting if it is below the given minimum.
     */
    private val UNWRAP_WETH9 = Abi.selector("unwrapWETH9(uint256,address)")
    private val MULTICALL_DEADLINE = Abi.selector("multicall(uint256,bytes[])")

    // Pool contracts.
    private val GET_POOL = Abi.selector("getPool(address,address,uint24)")
    /**
     * Active liquidity only covers the current tick range, so it can be zero even when the pool
     * exists.
     */
    private val LIQUIDITY = Abi.selector("liquidity()")
    private val SLOT0 = Abi.selector("slot0()")

    /** Pool for the `(token, WETH)` pair at `fee`. */
    fun getPoolCall(token: String, fee: Int): ByteArray =
        GET_POOL + Abi.address(token) + Abi.address(Chain.WETH) + Abi.word(fee.toLong())

    /** `liquidity()`, the pool's currently active liquidity. */
    fun liquidityCall(): ByteArray = LIQUIDITY

    /** `slot0()`, returning `(sqrtPriceX96, tick, ...)`. */
    fun slot0Call(): ByteArray = SLOT0

    /**
     * `quoteExactInputSingle`. `(tokenIn, tokenOut, amountIn, fee, sqrtPriceLimitX96)`, a single
     * static tuple encoded inline, no offsets.
     */
    fun quoteCall(tokenIn: String, tokenOut: String, amountIn: BigInteger, fee: Int): ByteArray =
        QUOTE_EXACT_INPUT_SINGLE + Abi.address(tokenIn) + Abi.address(tokenOut) +
            Abi.word(amountIn) + Abi.word(fee.toLong()) + Abi.word(BigInteger.ZERO) // no price limit

    /**
     * `exactInputSingle((tokenIn, tokenOut, fee, recipient, amountIn, amountOutMinimum,
     * sqrtPriceLimitX96))`. One static tuple argument, so the struct's fields are encoded inline.
     */
    private fun exactInputSingle(
        tokenIn: String,
        tokenOut: String,
        fee: Int,
        recipient: String,
        amountIn: BigInteger,
        amountOutMinimum: BigInteger,
    ): ByteArray =
        EXACT_INPUT_SINGLE + Abi.address(tokenIn) + Abi.address(tokenOut) +
            Abi.word(fee.toLong()) + Abi.address(recipient) + Abi.word(amountIn) +
            Abi.word(amountOutMinimum) + Abi.word(BigInteger.ZERO) // no price limit

    /** ETH to tokens. */
    fun buyCall(token: String, fee: Int, recipient: String, amountIn: BigInteger, minOut: BigInteger): ByteArray =
        exactInputSingle(Chain.WETH, token, fee, recipient, amountIn, minOut)

    /**
     * Tokens to ETH, multicalled together.
     *
     * `exactInputSingle` delivers WETH to the router itself ([ADDRESS_THIS]), then `unwrapWETH9`
     * with a minimum of `minOut` turns it into raw ETH for [recipient].
     */
    fun sellCall(
        token: String,
        fee: Int,
        recipient: String,
        amountIn: BigInteger,
        minOut: BigInteger,
        deadlineSeconds: Long,
    ): ByteArray {
        // Recipient is the router itself so the WETH stays there for the unwrap step in the same
        // multicall.
        val swap = exactInputSingle(token, Chain.WETH, fee, ADDRESS_THIS, amountIn, minOut)
        // Reusing minOut here makes the unwrap revert if the swap delivered less, on top of the
        // swap's own check.
        val unwrap = UNWRAP_WETH9 + Abi.word(minOut) + Abi.address(recipient)
        // Order matters: the unwrap must run after the swap, or the router holds no WETH to
        // unwrap.
        return multicall(deadlineSeconds, listOf(swap, unwrap))
    }

    /**
     * `multicall(uint256 deadline, bytes[] data)`. Each element is itself ABI bytes, so this packs
     * two levels of dynamic offsets: one for the `bytes[]`, then one per element within it.
     */
    fun multicall(deadline: Long, calls: List<ByteArray>): ByteArray {
        // Each element becomes length word plus data padded to 32 bytes, so its size is always a
        // multiple of 32.
        val encoded = calls.map { Abi.bytes(it) }

        // Inside the array's head: one offset per element, counted from the start of the offset list.
        var offset = 32L * calls.size
        var offsets = ByteArray(0)
        for (element in encoded) {
            offsets += Abi.word(offset)
            offset += element.size
        }
        // The 64 counts the deadline word and this offset word themselves, measured from after the
        // selector.
        var body = MULTICALL_DEADLINE + Abi.word(deadline) + Abi.word(64L) + // bytes[] starts after its two heads
            Abi.word(calls.size.toLong()) + offsets
        for (element in encoded) body += element
        return body
    }

    /**
     * ETH wei per whole token, derived from the pool's own `slot0` sqrt price rather than a quote.
     *
     * A sqrt price is the square root of the token1/token0 ratio in Q64.96, so
     * `ethPerToken = WEI_PER_ETH * 2^192 / sqrtPriceX96^2` when WETH is token0, or the inverse when
     * WETH is token1. Falls back to zero for an uninitialised pool rather than dividing by it.
     */
    fun ethPerShareFromSqrtPrice(sqrtPriceX96: BigInteger, token: String): BigInteger {
        // An uninitialised pool reports a zero sqrt price; returning zero avoids a division by
        // zero below.
        if (sqrtPriceX96.signum() <= 0) return BigInteger.ZERO
        val q96sq = BigInteger.TWO.pow(96).pow(2) // 2^192
        // With WETH as token0 the ratio is tokens per WETH, so it is inverted to get WETH per
        // token.
        return if (wethIsToken0(token)) {
            q96sq.multiply(Chain.WEI_PER_ETH).divide(sqrtPriceX96.pow(2))
        } else {
            // Multiplying before dividing keeps precision; dividing by 2^192 first would truncate
            // most prices to zero.
            sqrtPriceX96.pow(2).multiply(Chain.WEI_PER_ETH).divide(q96sq)
        }
    }

    /** Pools order their tokens by address, the lower one is token0. */
    fun wethIsToken0(token: String): Boolean =
        BigInteger(1, Hex.decode(Chain.WETH)) <
            BigInteger(1, Hex.decode(token))

    /** A `minOut` shaved by [toleranceBps] basis points. */
    fun withSlippage(amount: BigInteger, toleranceBps: Int): BigInteger =
        amount.multiply(BigInteger.valueOf((10_000 - toleranceBps).toLong())).divide(BigInteger.valueOf(10_000))
}

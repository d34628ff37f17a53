package com.solnomex.thesis.data

import com.solnomex.thesis.core.Abi
import com.solnomex.thesis.core.Chain
import com.solnomex.thesis.core.Erc20
import com.solnomex.thesis.core.EvmAccount
import com.solnomex.thesis.core.Rpc
import com.solnomex.thesis.core.Transaction
import com.solnomex.thesis.core.UniswapV3
import com.solnomex.thesis.model.Money
import com.solnomex.thesis.model.Stock
import java.io.IOException
import java.math.BigInteger

/**
 * Sending transactions — buying, selling, withdrawing. Built on raw Uniswap V3 calldata:
 * eth_estimateGas, eth_sendRawTransaction, and one readable error when the chain rejects it.
 *
 * Trades are quoted then swapped through the router on chain 4663, with slippage
 * enforced via the minimum amount out.
 */
class Trader(
    private val rpc: Rpc = Rpc(Chain.RPC_URL),
    private val repo: MarketRepo? = null,
) {

    class TradeError(message: String) : IOException(message)

    /** Spend ETH for shares. Returns the transaction hash. */
    fun buy(
        account: EvmAccount,
        stock: Stock,
        ethIn: BigInteger,
        slippageBps: Int,
    ): Sent {
        require(ethIn.signum() > 0) { "Amount must be positive" }

        /**
         * A quote of zero or less is treated as no market and stops the trade before any
         * transaction is sent.
         */
        val expected = quote(Chain.WETH, stock.address, ethIn, stock.fee)
        if (expected.signum() <= 0) throw TradeError("No price for ${stock.symbol} right now.")
        /**
         * minOut is passed to the router, which rejects the swap if it would return less than this
         * amount.
         */
        val minOut = UniswapV3.withSlippage(expected, slippageBps)

        val hash = send(
            from = account,
            to = Chain.SWAP_ROUTER,
            data = UniswapV3.buyCall(stock.address, stock.fee, account.address, ethIn, minOut),
            value = ethIn,
        )
        return Sent(hash, expected)
    }

    /** Sell shares back into ETH. Approves the router first when the allowance is short. */
    fun sell(
        account: EvmAccount,
        stock: Stock,
        sharesIn: BigInteger,
        slippageBps: Int,
        onApproving: () -> Unit = {},
    ): Sent {
        require(sharesIn.signum() > 0) { "Amount must be positive" }

        val allowance = Abi.wordAt(
            rpc.ethCall(
                stock.address,
                Erc20.allowanceCall(account.address, Chain.SWAP_ROUTER),
            ),
            0,
        )
        // The approval is only sent when the current allowance cannot cover sharesIn.
        if (allowance < sharesIn) {
            // Max approval, so the router is approved once per token rather than once per trade.
            onApproving()
            val hash = send(
                from = account,
                to = stock.address,
                data = Erc20.approveCall(Chain.SWAP_ROUTER, Erc20.MAX_UINT),
                value = BigInteger.ZERO,
            )
            // The sell waits for the approval to be mined. Estimating gas for the swap before then
            // would fail on the allowance.
            val receipt = rpc.awaitReceipt(hash)
                ?: throw TradeError("The approval did not confirm. Try again in a moment.")
            if (receipt.optString("status") != "0x1") {
                throw TradeError("The approval failed.")
            }
        }

        // The quote comes after the approval wait, so it reflects the price at swap time rather
        // than before the approval.
        val expected = quote(stock.address, Chain.WETH, sharesIn, stock.fee)
        if (expected.signum() <= 0) throw TradeError("No price for ${stock.symbol} right now.")
        val minOut = UniswapV3.withSlippage(expected, slippageBps)
        // The deadline is in Unix seconds, 10 minutes from now.
        val deadline = System.currentTimeMillis() / 1000 + 600

        val hash = send(
            from = account,
            to = Chain.SWAP_ROUTER,
            data = UniswapV3.sellCall(
                stock.address, stock.fee, account.address, sharesIn, minOut, deadline,
            ),
            value = BigInteger.ZERO,
        )
        return Sent(hash, expected)
    }

    /** Send ETH to an address. No contract involved — a bare value transfer. */
    fun sendEth(account: EvmAccount, to: String, amount: BigInteger): String =
        send(account, to, ByteArray(0), amount)

    /** Send shares (the ERC-20 itself) to an address. */
    fun sendShares(
        account: EvmAccount,
        stock: Stock,
        to: String,
        amount: BigInteger,
    ): String = send(
        from = account,
        to = stock.address,
        data = Erc20.transferCall(to, amount),
        value = BigInteger.ZERO,
    )

    // ——— quoting ———

    fun quote(tokenIn: String, tokenOut: String, amountIn: BigInteger, fee: Int): BigInteger =
        Abi.wordAt(
            rpc.ethCall(
                Chain.QUOTER,
                UniswapV3.quoteCall(tokenIn, tokenOut, amountIn, fee),
            ),
            0,
        )

    // ——— transactions ———

    data class Sent(val hash: String, val amountOut: BigInteger)

    /**
     * The most ETH that can actually be sent in one go: the whole balance, less what the
     * transaction will cost, never below zero.
     */
    fun maxSpendable(balance: BigInteger): BigInteger {
        // Reserve the fee for a 500,000 gas transaction.
        val gasLimit = BigInteger.valueOf(500_000)
        val reserve = feeCeiling(gasLimit)
        // This is clamped at zero, so a balance below the reserve gives 0, not a negative amount.
        return (balance - reserve).max(BigInteger.ZERO)
    }

    /** Worst-case ETH fee for a transaction of this gas limit, at 1.5x the public gas
     *  price (0.1 gwei when the price cannot be read). */
    private fun feeCeiling(gasLimit: BigInteger): BigInteger {
        val price = runCatching { rpc.gasPrice() }.getOrElse { BigInteger.valueOf(100_000_000) }
        // The division is integer division. For example, a 2 gwei price gives 3 gwei, and 500,000
        // × 3 gwei = 0.0015 ETH reserved.
        return gasLimit * ((price * BigInteger.valueOf(3)) / BigInteger.TWO)
    }

    private fun send(
        from: EvmAccount,
        to: String,
        data: ByteArray,
        value: BigInteger,
    ): String {
        // Estimating gas is also the first place a doomed transaction surfaces, before any
        // key is used.
        val gasLimit = try {
            // For example, an estimate of 100,000 gas becomes 130,000. The integer division rounds
            // down.
            rpc.estimateGas(from.address, to, data, value)
                .multiply(BigInteger.valueOf(13)).divide(BigInteger.TEN) // +30% headroom
        } catch (e: Rpc.RpcException) {
            // Only RpcException is translated. Other failures from estimateGas propagate
            // unchanged.
            throw TradeError(readable(e.message ?: "The chain rejected this trade."))
        }

        // Twice the public price, so a trade does not stall when the base fee rises.
        val gasPrice = rpc.gasPrice().multiply(BigInteger.TWO)

        // Say "not enough ETH" up front rather than surface a raw node error.
        val balance = rpc.balance(from.address)
        // This is a worst-case cost. For example, 0.01 ETH value + 130,000 gas × 4 gwei = 0.01052
        // ETH.
        val cost = value + gasLimit * gasPrice
        if (balance < cost) {
            throw TradeError(
                "Not enough ETH. This needs about ${Money.format(cost, maxFraction = 6)} ETH including " +
                    "gas, and the wallet holds ${Money.format(balance, maxFraction = 6)}."
            )
        }

        // The nonce is read from the node on every send and is not tracked locally.
        val nonce = rpc.nonce(from.address)

        // With no priority fee, the whole doubled price acts as the fee cap.
        val tx = Transaction(
            chainId = Chain.ID,
            nonce = nonce,
            maxPriorityFeePerGas = BigInteger.ZERO,
            maxFeePerGas = gasPrice,
            gasLimit = gasLimit,
            to = to,
            value = value,
            data = data,
        )
        return rpc.sendRawTransaction(from.signTransaction(tx))
    }

    /**
     * Make a revert message fit for a person. The router names its failures; these are the
     * ones worth translating.
     */
    private fun readable(message: String): String = when {
        // The checks run in order and the first match wins, so the slippage messages take
        // precedence over the shorter codes below.
        message.contains("Too little received", ignoreCase = true) ||
            message.contains("Too much requested", ignoreCase = true) ->
            "The price moved past your slippage limit. Raise it or try a smaller size."
        message.contains("STF", ignoreCase = true) ->
            "The token transfer was refused — check the approval and your balance."
        message.contains("insufficient funds", ignoreCase = true) ->
            "Not enough ETH to cover this trade and its gas."
        // These short codes are matched as substrings, so any message that happens to contain them
        // maps here.
        message.contains("SPL", ignoreCase = true) || message.contains("LOK", ignoreCase = true) ->
            "That pool is not accepting trades right now."
        else -> message.removePrefix("execution reverted: ").ifBlank { "The chain rejected this trade." }
    }
}

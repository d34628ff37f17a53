/*
 * Builds ERC-20 calldata by hand: each call function concatenates a selector with Abi encodings of
 * its arguments and returns the raw bytes. The functions do no network work, so callers must send
 * the bytes themselves.
 */
package com.solnomex.thesis.core

import java.math.BigInteger

/**
 * The ERC-20 calls, as calldata we encode by hand.
 */
object Erc20 {
    private val BALANCE_OF = Abi.selector("balanceOf(address)")
    private val ALLOWANCE = Abi.selector("allowance(address,address)")
    private val APPROVE = Abi.selector("approve(address,uint256)")
    private val TRANSFER = Abi.selector("transfer(address,uint256)")

    // Token metadata calls.
    private val SYMBOL = Abi.selector("symbol()")
    private val DECIMALS = Abi.selector("decimals()")

    /** 2^256 - 1: the conventional "unlimited" allowance. */
    val MAX_UINT: BigInteger = BigInteger.TWO.pow(256) - BigInteger.ONE

    /**
     * The selector comes first, then the encoded owner address, the only argument.
     */
    fun balanceOfCall(owner: String): ByteArray = BALANCE_OF + Abi.address(owner)

    /**
     * The order owner, then spender must match the order in the selector's signature.
     */
    fun allowanceCall(
        owner: String,
        spender: String,
    ): ByteArray = ALLOWANCE + Abi.address(owner) + Abi.address(spender)

    /**
     * The amount is encoded with Abi.word after the spender, as in the signature.
     */
    fun approveCall(
        spender: String,
        amount: BigInteger,
    ): ByteArray = APPROVE + Abi.address(spender) + Abi.word(amount)

    fun transferCall(
        to: String,
        amount: BigInteger,
    ): ByteArray = TRANSFER + Abi.address(to) + Abi.word(amount)

    /** Ask the token what it calls itself. */
    fun symbolCall(): ByteArray = SYMBOL

    fun decimalsCall(): ByteArray = DECIMALS
}

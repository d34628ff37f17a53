package com.solnomex.thesis.core

import java.math.BigInteger

/** An EIP-1559 (type 2) transaction. */
data class Transaction(
    val chainId: Long,
    val nonce: BigInteger,
    val maxPriorityFeePerGas: BigInteger,
    val maxFeePerGas: BigInteger,
    val gasLimit: BigInteger,
    val to: String?,
    val value: BigInteger,
    val data: ByteArray,
) {
    // `data` is an array, which a data class would compare by reference anyway, so equality is
    // plain identity.
    override fun hashCode(): Int = System.identityHashCode(this)

    /**
     * Identity equality means two transactions with identical fields are still unequal, so never
     * use them as map keys expecting value lookup.
     */
    override fun equals(other: Any?): Boolean = this === other
}

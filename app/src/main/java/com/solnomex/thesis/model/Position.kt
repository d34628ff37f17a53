package com.solnomex.thesis.model

import java.math.BigInteger

/** Shares of one stock held by the wallet, valued at the pool price. */
data class Position(
    val stock: Stock,
    val shares: BigInteger,
    val ethPerShare: BigInteger,
    val ethUsd: Double,
) {
    /**
     * Worked in Double for display: 2 shares at 0.5 ETH each, with ETH at $3000, is $3000.
     */
    val valueUsd: Double get() = Money.toDouble(shares) * Money.toDouble(ethPerShare) * ethUsd
}

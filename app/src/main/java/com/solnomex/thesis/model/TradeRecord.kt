package com.solnomex.thesis.model

import java.math.BigInteger

/** A submitted trade and its current status. */
data class TradeRecord(
    val hash: String,
    val symbol: String,
    val buying: Boolean,
    val ethWei: BigInteger,    // amount in ETH wei
    val shares: BigInteger,
    val at: Long,
    val status: Status = Status.PENDING,
) {
    /**
     * A record starts as PENDING unless another status is passed; CONFIRMED and FAILED are the two
     * end states.
     */
    enum class Status { PENDING, CONFIRMED, FAILED }
}

package com.solnomex.thesis.model

import java.math.BigInteger

/**
 * One stock's price from both sources: the pool's ETH per whole share, and the exchange's USD
 * price, previous close and recent closes (0.0 and empty when the exchange could not be read).
 */
data class Quote(
    val stock: Stock,
    val ethPerShare: BigInteger,
    val realPrice: Double,
    val realPreviousClose: Double,
    val ethUsd: Double,
    val history: List<Double>,
    val stale: Boolean = false,
) {
    /** The pool's price in USD. */
    val onChainUsd: Double get() = Money.toDouble(ethPerShare) * ethUsd

    /**
     * Zero marks an exchange price that could not be read, so changePercent and premiumPercent
     * check this before dividing. For example, 102 against a previous close of 100 gives +2.0%.
     */
    val hasRealPrice: Boolean get() = realPrice > 0.0

    /** Day change on the exchange, in percent; zero without both prices. */
    val changePercent: Double
        get() = if (hasRealPrice && realPreviousClose > 0.0) (realPrice / realPreviousClose - 1.0) * 100.0 else 0.0

    /** How far the pool trades above (positive) or below the exchange, in percent. */
    val premiumPercent: Double
        get() = if (hasRealPrice) (onChainUsd / realPrice - 1.0) * 100.0 else 0.0
}

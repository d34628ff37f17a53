package com.solnomex.thesis.model

import java.math.BigDecimal

/** A tradable stock token and the fee tier (hundredths of a bip) of its WETH pool. */
data class Stock(
    val symbol: String,
    val name: String,
    val address: String,
    val fee: Int,
) {
    /** The pool fee as a percentage: 500 is "0.05%", 3000 "0.3%", 10000 "1%". */
    val feeLabel: String
        get() = BigDecimal(fee).movePointLeft(4).stripTrailingZeros().toPlainString() + "%"
}

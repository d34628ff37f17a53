package com.solnomex.thesis.model

import com.solnomex.thesis.core.Chain
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.Locale

/** Amounts with 18 decimals (ETH in wei, shares) and their text forms. */
object Money {
    private const val DECIMALS = Chain.WEI_PER_ETH_SCALE

    /**
     * Plain text with at most [maxFraction] fraction digits, cut (never rounded up, so a Max
     * written back stays within the balance) and without grouping, e.g. "1.5" or "0".
     */
    fun format(amount: BigInteger, maxFraction: Int): String =
        BigDecimal(amount, DECIMALS).setScale(maxFraction, RoundingMode.DOWN).stripTrailingZeros().toPlainString()

    /** "$1,234.56". */
    fun usd(value: Double): String = "$" + String.format(Locale.US, "%,.2f", value)

    /** "+1.25%" or "-0.40%". */
    fun signedPercent(value: Double): String = String.format(Locale.US, "%+.2f%%", value)

    /** A typed amount ('.' or ',' as the decimal mark) in 18-decimal units; null if it does not parse. */
    fun toWei(text: String): BigInteger? = runCatching {
        // Digits past the scale are cut, not rounded, so "0.0000000000000000019" gives 1. Blank or
        // non-numeric text throws inside runCatching and comes back as null.
        BigDecimal(text.trim().replace(',', '.')).movePointRight(DECIMALS).setScale(0, RoundingMode.DOWN).toBigIntegerExact()
    }.getOrNull()

    /**
     * Doubles keep about 16 significant digits, so this result is for display and USD estimates;
     * amounts sent on chain stay BigInteger.
     */
    fun toDouble(amount: BigInteger): Double = BigDecimal(amount, DECIMALS).toDouble()
}

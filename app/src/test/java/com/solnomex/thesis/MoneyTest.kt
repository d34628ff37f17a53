/*
 * Plain JVM checks, without Robolectric, of Money's conversions between wei and text in both
 * directions and its USD and percent text. They also cover Universe fee labels and the figures a
 * Quote derives from its on-chain and exchange prices.
 */
package com.solnomex.thesis

import com.solnomex.thesis.model.Money
import com.solnomex.thesis.model.Quote
import com.solnomex.thesis.model.Universe
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MoneyTest {
    private val wei = BigInteger.TEN.pow(18)

    @Test fun formatAndToWeiRoundTrip() {
        val amount = BigInteger("1234567890123456789")
        // The amount is 1.234567890123456789 ETH; six fraction digits keep 1.234567.
        assertEquals("1.234567", Money.format(amount, maxFraction = 6))   // cut, never rounded up
        // Parsing it back gives 1234567 × 10^12 wei, so the cut digits are lost for good.
        assertEquals(BigInteger("1234567000000000000"), Money.toWei(Money.format(amount, maxFraction = 6)))
        assertEquals("12345.5", Money.format(BigInteger("12345500000000000000000"), maxFraction = 4))
        assertEquals("0", Money.format(BigInteger.ZERO, maxFraction = 6))
        // A comma is read as the decimal point: 1,5 is 15 × 10^17 wei.
        assertEquals(wei.multiply(BigInteger.valueOf(15)).divide(BigInteger.TEN), Money.toWei("1,5"))
        assertEquals(BigInteger.ONE, Money.toWei("0.000000000000000001"))
        assertNull(Money.toWei(""))
        assertNull(Money.toWei("."))
        assertNull(Money.toWei("1.2.3"))
        assertEquals(1.5, Money.toDouble(wei.multiply(BigInteger.valueOf(3)).divide(BigInteger.TWO)), 0.0)
    }

    @Test fun displayText() {
        assertEquals("$1,234.50", Money.usd(1234.5))
        assertEquals("+1.25%", Money.signedPercent(1.25))
        assertEquals("-0.40%", Money.signedPercent(-0.4))
        assertEquals("0.05%", Universe.bySymbol("NVDA")!!.feeLabel)
        assertEquals("0.3%", Universe.bySymbol("COIN")!!.feeLabel)
        assertEquals("1%", Universe.bySymbol("JNJ")!!.feeLabel)
    }

    @Test fun quoteBlendsBothSources() {
        val nvda = Universe.bySymbol("NVDA")!!
        // 0.06 ETH a share at $3,000 an ETH is $180 on chain; $175 on the exchange, $170 yesterday.
        val quote = Quote(nvda, wei.multiply(BigInteger.valueOf(6)).divide(BigInteger.valueOf(100)), 175.0, 170.0, 3000.0, emptyList())
        assertEquals(180.0, quote.onChainUsd, 1e-9)
        // Change runs from yesterday's 170 to 175, 5/170 ≈ 2.94%, while the premium compares 180
        // with 175, 5/175 ≈ 2.86%.
        assertEquals(100.0 * 5 / 170, quote.changePercent, 1e-9)
        assertEquals(100.0 * 5 / 175, quote.premiumPercent, 1e-9)
        // A zero exchange price marks it as missing, and both percentages then read 0.
        val onChainOnly = quote.copy(realPrice = 0.0)
        assertEquals(false, onChainOnly.hasRealPrice)
        assertEquals(0.0, onChainOnly.changePercent, 0.0)
        assertEquals(0.0, onChainOnly.premiumPercent, 0.0)
    }
}

package com.solnomex.thesis

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the stand-ins: SPY is priced at $680 by both, closing at $686.02 the day before. */
@RunWith(RobolectricTestRunner::class)
class MarketsTest {
    private val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    /** The rows, the ETH header and the search, with what shows when it matches nothing. */
    @Test fun marketsListAndSearch() {
        app.launchWith(AppDriver.FUNDED)
        app.waitFor("ETH $3,000.00 · Robinhood Chain")
        app.waitFor("SPDR S&P 500 ETF Trust")
        app.waitFor("$680.00")
        // (680 − 686.02) / 686.02 = −0.8775%, shown as -0.88%.
        app.waitFor("-0.88%")
        // Matches part of the name with case ignored, so "nvid" finds NVIDIA.
        app.type("nvid")
        app.waitGone("SPDR S&P 500 ETF Trust")
        compose.onNodeWithText("NVIDIA").assertExists()
        app.type("zzz")
        app.waitFor("No match")
    }

    /** A row opens the stock: price, ETH per share, premium, the month's chart; close goes back. */
    @Test fun stockDetail() {
        app.launchWith(AppDriver.FUNDED)
        app.tap("SPDR S&P 500 ETF Trust")
        // 680 / 3000 = 0.2266666…, cut rather than rounded to six places.
        app.waitFor("0.226666 ETH per share")
        // Both sources give $680, so the premium is 0.00%.
        app.waitFor("Trades 0.00% above $680.00")
        app.waitFor("LAST MONTH ON THE EXCHANGE")
        compose.onNodeWithText("$680.00").assertExists()
        // On the stock screen, the first textless control is close.
        app.tapIcon(0)
        app.waitFor("Search a ticker")
    }

    /** With the logo CDN out of reach, each logo falls back to its ticker monogram. */
    @Test fun logoFallsBackToMonogram() {
        app.launchWith(AppDriver.FUNDED)
        app.waitFor("SPDR S&P 500 ETF Trust")
        // Counted in the unmerged tree so text inside merged rows counts on its own; exactly two,
        // so a third SPY node also keeps this waiting.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("SPY", useUnmergedTree = true).fetchSemanticsNodes().size == 2 }
    }
}

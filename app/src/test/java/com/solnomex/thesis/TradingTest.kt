package com.solnomex.thesis

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.solnomex.thesis.core.Chain
import com.solnomex.thesis.core.Erc20
import com.solnomex.thesis.core.EvmAccount
import com.solnomex.thesis.core.Rpc
import com.solnomex.thesis.data.MarketRepo
import com.solnomex.thesis.data.Trader
import com.solnomex.thesis.model.Money
import com.solnomex.thesis.model.Universe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Buys, sells and the portfolio, confirmed on the stand-in chain with the funded account. */
@RunWith(RobolectricTestRunner::class)
class TradingTest {
    private val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    /**
     * Compose is the outer rule, so it is set up before the app driver and torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    private val rpc = Rpc(Chain.RPC_URL)
    private val me = EvmAccount.fromMnemonic(AppDriver.FUNDED)
    private fun repo() = MarketRepo(RuntimeEnvironment.getApplication(), rpc)

    /** Bought with the app's own Trader, as a setup. */
    private fun hold(symbol: String, ethIn: String) {
        val sent = Trader(rpc).buy(me, Universe.bySymbol(symbol)!!, Money.toWei(ethIn)!!, 100)
        // A receipt status of "0x1" means the transaction succeeded; any other value fails the
        // setup.
        assertEquals("0x1", rpc.awaitReceipt(sent.hash)!!.optString("status"))
    }

    /** A cleared amount, over budget, Max, then a quoted buy that confirms and refreshes the balances. */
    @Test fun buy() {
        val nvda = Universe.bySymbol("NVDA")!!
        val before = repo().sharesOf(me.address, nvda)
        app.launchWith(AppDriver.FUNDED)
        app.tap("NVIDIA")
        app.waitFor("You receive")
        // An amount cleared before its quote is asked for shows the dash again, not a spinner.
        compose.mainClock.autoAdvance = false
        app.type("0.05"); compose.mainClock.advanceTimeBy(100); app.type("")
        // A full second passes after clearing, so any pending quote would have fired by now.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("—").assertExists()
        compose.mainClock.autoAdvance = true
        app.type("100000")
        app.waitFor("Not enough ETH for this and gas")
        app.tap("Max")
        app.tapEnabled("Buy NVDA")
        app.waitGone("Not enough ETH for this and gas")
        app.type("0.05")
        val quoted = app.textMatching(Regex("""[0-9.]+ NVDA""")).substringBefore(' ').toDouble()
        // For example, 0.05 × 3000 / 180 ≈ 0.833 NVDA, with a tolerance of 0.05.
        assertEquals(0.05 * 3000 / 180, quoted, 0.05)
        app.tapEnabled("Buy NVDA")
        val bought = app.textMatching(Regex("""Bought [0-9.]+ NVDA""")).split(' ')[1].toDouble()
        // The confirmed amount must match the quote to within 1e-4.
        assertEquals(quoted, bought, 1e-4)
        val held = repo().sharesOf(me.address, nvda) - before
        // Shares are held with 18 decimals, so 8.33e17 units read as 0.833.
        assertEquals(bought, held.toDouble() / 1e18, 1e-3)
    }

    /** Selling approves the router first, then swaps and unwraps; the session log shows it. */
    @Test fun sellAfterApproval() {
        hold("AAPL", "0.05")
        val aapl = Universe.bySymbol("AAPL")!!
        app.launchWith(AppDriver.FUNDED)
        app.tap("Apple")
        app.tap("Sell")
        app.waitFor("You hold", substring = true)
        app.type("0.5")
        app.tapEnabled("Sell AAPL")
        val sold = app.textMatching(Regex("""Sold [0-9.]+ ETH""")).split(' ')[1].toDouble()
        // For example, 0.5 × 275 / 3000 ≈ 0.0458 ETH, with a tolerance of 0.01.
        assertEquals(0.5 * 275 / 3000, sold, 0.01)
        // An allowance of MAX_UINT shows that the approval was unlimited, not limited to the 0.5
        // sold.
        assertEquals(Erc20.MAX_UINT, repo().allowance(me.address, aapl))
        app.tapIcon(0)
        app.tab("Portfolio")
        app.waitFor("THIS SESSION")
        app.waitFor("Sell AAPL")
        app.waitFor("Confirmed")
    }

    /** Positions from balanceOf, by value, under the total; a new wallet shows the empty card. */
    @Test fun portfolio() {
        hold("TSLA", "0.05")
        hold("MU", "0.02")
        app.launchWith(AppDriver.FUNDED)
        app.tab("Portfolio")
        app.waitFor("TSLA")
        app.waitFor("MU")
        val tsla = compose.onNodeWithText("TSLA").fetchSemanticsNode().positionInRoot.y
        val mu = compose.onNodeWithText("MU").fetchSemanticsNode().positionInRoot.y
        // A smaller y is higher on screen, so TSLA, bought with more ETH, must be listed above MU.
        assertTrue(tsla < mu)
        // The first dollar amount is taken as the total; drop(1) removes the "$" sign.
        val total = app.textMatching(Regex("""\$[0-9,]+\.[0-9]{2}""")).drop(1).replace(",", "").toDouble()
        // The total has to exceed the ETH balance alone at 3000 per ETH, so the positions are
        // counted in it.
        assertTrue(total > rpc.balance(me.address).toDouble() / 1e18 * 3000)

        // The app is relaunched with the other account inside the same test.
        app.launchWith(AppDriver.ABANDON)
        app.tab("Portfolio")
        app.waitFor("Nothing held yet")
    }
}

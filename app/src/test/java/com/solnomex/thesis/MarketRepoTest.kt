/*
 * Runs MarketRepo.refresh three times on one application context, and the order matters. First
 * comes a node failing every call before anything is saved, then the configured RPC_URL, then the
 * failing node again. That last refresh can only fall back to what the live refresh left behind.
 */
package com.solnomex.thesis

import com.solnomex.thesis.core.Chain
import com.solnomex.thesis.core.Rpc
import com.solnomex.thesis.data.MarketRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The refresh against the stand-ins, and its fallback to the saved feed when the chain is down. */
@RunWith(RobolectricTestRunner::class)
class MarketRepoTest {
    @Test fun savedFeedStandsInWhileTheChainIsDown() {
        val context = RuntimeEnvironment.getApplication()
        FakeNode { _, _ -> FakeNode.error(-32000, "node down") }.use { down ->
            val nothingSaved = MarketRepo(context, Rpc(down.url)).refresh()
            assertTrue(nothingSaved.stale)
            assertTrue(nothingSaved.quotes.isEmpty())
            // Even with no chain and nothing saved, the ETH price comes back as exactly 3000.0.
            assertEquals(3000.0, nothingSaved.ethUsd, 0.0)

            val live = MarketRepo(context, Rpc(Chain.RPC_URL)).refresh()
            assertFalse(live.stale)
            assertEquals(18, live.quotes.size)
            // Both sources: the pool's price in USD sits near the exchange's, with a month of closes.
            live.quotes.forEach {
                // Tolerance is 5% of the exchange price: at $680, the on-chain USD may sit
                // anywhere within $34 of it.
                assertEquals(it.stock.symbol, it.realPrice, it.onChainUsd, it.realPrice * 0.05)
                assertEquals(22, it.history.size)
            }

            val saved = MarketRepo(context, Rpc(down.url)).refresh()
            assertTrue(saved.stale)
            assertTrue(saved.quotes.all { it.stale })
            // Pairs keep their order, so the saved feed must come back in the live refresh's
            // order.
            assertEquals(live.quotes.map { it.stock.symbol to it.ethPerShare }, saved.quotes.map { it.stock.symbol to it.ethPerShare })
            assertEquals(live.quotes.map { it.history }, saved.quotes.map { it.history })
        }
    }
}

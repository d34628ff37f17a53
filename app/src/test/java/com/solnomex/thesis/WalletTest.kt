/*
 * Walks the Wallet tab on the funded account in one ordered run against the configured chain. It
 * covers address and USD balance, copy, a 0.5 ETH send checked on chain, the handle and the
 * phrase. Removal comes last, since it returns to onboarding.
 */
package com.solnomex.thesis

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.solnomex.thesis.core.Chain
import com.solnomex.thesis.core.Rpc
import com.solnomex.thesis.core.WalletManager
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    @get:Rule val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    /** Balance and address, copy, send, handle, phrase, and removing the wallet. */
    @Test fun wallet() {
        val rpc = Rpc(Chain.RPC_URL)
        val to = "0x000000000000000000000000000000000000dEaD"
        // Read first, so the send is checked as a difference whatever the address held before.
        val before = rpc.balance(to)
        app.launchWith(AppDriver.FUNDED)
        app.tab("Wallet")
        app.waitFor("0xf39Fd6e51aad88F6F4ce6aB8827279cffFb92266")
        app.textMatching(Regex("""\$[0-9,]+\.[0-9]{2}"""))
        app.tap("Copy address")
        app.waitFor("Address copied.")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("0xf39Fd6e51aad88F6F4ce6aB8827279cffFb92266", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // index picks the text field; a short address keeps Send disabled.
        app.type("0x1234", index = 0)
        app.type("0.5", index = 1)
        compose.onNodeWithText("Send").assertIsNotEnabled()
        app.type(to, index = 0)
        app.tapEnabled("Send")
        app.waitFor("Sent 0.5 ETH")
        // 500,000,000,000,000,000 wei is 0.5 ETH; exact equality needs no other transfer to that
        // address between the two reads.
        assertEquals(before + BigInteger.valueOf(500_000_000_000_000_000), rpc.balance(to))

        app.type("bear_case", index = 2)
        // The handle saves without a button, so the test waits up to five seconds on
        // WalletManager.
        compose.waitUntil(5_000) { WalletManager.handle == "bear_case" }

        app.tap("Reveal phrase")
        app.waitFor(AppDriver.FUNDED)
        app.tap("Hide")
        app.waitGone(AppDriver.FUNDED)

        app.tap("Remove wallet from this phone")
        app.waitFor("Get started")
    }
}

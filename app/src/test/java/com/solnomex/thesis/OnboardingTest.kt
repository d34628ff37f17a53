/*
 * Drives onboarding through AppDriver on Robolectric: the first screen with no wallet, creating a
 * wallet through handle, backup and confirmation, and importing a phrase. Beside the screens it
 * reads WalletManager's mnemonic, account and handle directly. It also relaunches to show that the
 * wallet and handle persist.
 */
package com.solnomex.thesis

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solnomex.thesis.core.WalletManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    /**
     * The compose rule is outermost, so it is set up before AppDriver and torn down after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    /** The app starts on onboarding while there is no wallet. */
    @Test fun startsOnOnboarding() {
        app.launch()
        app.waitFor("Get started")
        app.waitFor("18 real markets")
    }

    /** A new wallet, its backup, then the tabs; a restart opens on the tabs, same wallet. */
    @Test fun createsWalletThroughBackup() {
        app.launch()
        app.tap("Get started")
        // One character is too short for a handle, so Continue stays disabled until a valid one is
        // typed.
        app.type("a")
        app.waitFor("A little longer than that.")
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        app.type("alice")
        app.waitFor("Looks good.")
        app.tap("Continue")
        app.tap("Create a new wallet")
        // The wallet exists once its creation is tapped, so its mnemonic can be read before the
        // backup is confirmed.
        val words = WalletManager.mnemonic!!.split(" ")
        assertEquals(12, words.size)
        app.waitFor("Write these down")
        app.waitFor(words[11])
        app.tap("Copy phrase")
        // Copying the phrase does not count as a backup; only tapping the line below enables Start
        // trading.
        compose.onNodeWithText("Start trading").assertIsNotEnabled()
        // The wallet exists already, yet the backup step stays until it is confirmed.
        compose.onNodeWithText("Write these down").assertExists()
        app.tap("I have written them down somewhere safe")
        compose.onNodeWithText("Start trading").assertIsEnabled().performClick()
        app.waitFor("You are all set.")
        compose.onNodeWithContentDescription("Markets").assertExists()
        app.waitGone("You are all set.", timeoutMs = 10_000)

        val address = WalletManager.account!!.address
        // withoutWallet = false relaunches on the stored wallet, so the Wallet tab must show the
        // same address.
        app.launch(withoutWallet = false)
        compose.onNodeWithContentDescription("Wallet").performClick()
        app.waitFor(address)
        assertEquals("alice", WalletManager.handle)
    }

    /** A valid phrase restores its standard-path address; a bad checksum stays on the step. */
    @Test fun importsPhrase() {
        app.launch()
        app.toWalletStep()
        app.tap("I have a recovery phrase")
        // Swapping one word keeps the count at twelve but breaks the checksum, so the word count
        // shows and the import is still refused.
        app.type(AppDriver.ABANDON.replace("about", "abandon"))
        app.waitFor("12 words")
        app.tap("Import wallet")
        app.waitFor("That is not a valid recovery phrase.")
        compose.onNodeWithText("Enter your phrase").assertExists()

        app.type(AppDriver.ABANDON)
        app.tap("Import wallet")
        app.waitFor("Wallet restored.")
        compose.onNodeWithContentDescription("Wallet").performClick()
        app.waitFor("0x9858EfFD232B4033E47d90003D41EC34EcaEda94")
    }
}

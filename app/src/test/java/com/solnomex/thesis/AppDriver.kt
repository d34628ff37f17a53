package com.solnomex.thesis

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.solnomex.thesis.core.WalletManager
import org.junit.rules.ExternalResource

/** Drives the app as a person would: launch, wait for text, tap, type. Closes it after a test. */
class AppDriver(val compose: ComposeTestRule) : ExternalResource() {
    /**
     * Null until the first launch; only one activity runs at a time, and the old one is closed
     * before the next starts.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts the app (again, as after a restart); by default with no wallet on the phone. */
    fun launch(withoutWallet: Boolean = true) {
        // Closed first so a relaunch behaves like a restart, not like a second activity on top.
        scenario?.close()
        // Clears both the wallet and the handle, because WalletManager state otherwise carries
        // over between launches within one test.
        if (withoutWallet) { WalletManager.forget(); WalletManager.handle = null }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Starts the app on a phone that already holds the wallet of [phrase], under [handle]. */
    fun launchWith(phrase: String, handle: String = "alice") {
        // Imported before the launch and kept by withoutWallet = false, so the app opens past
        // onboarding.
        WalletManager.import(phrase)
        WalletManager.handle = handle
        launch(withoutWallet = false)
    }

    override fun after() { scenario?.close() }

    /**
     * Matches the exact text by default; with substring, the text only needs to contain [text].
     */
    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
        waitFor(hasText(text, substring), timeoutMs)

    fun waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) {
        compose.waitUntil(timeoutMs) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    }

    fun waitGone(text: String, timeoutMs: Long = 20_000) {
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    }

    fun tap(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        // onNodeWithText needs exactly one match, so text shown twice fails here even after the
        // wait.
        compose.onNodeWithText(text, substring).scrolledTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Taps the control labelled [text] once it is enabled (a quote or a check has come back). */
    fun tapEnabled(text: String, timeoutMs: Long = 20_000) {
        // The wait and the tap use the same matcher, so a disabled copy of the label neither ends
        // the wait nor gets tapped.
        waitFor(hasText(text) and isEnabled(), timeoutMs)
        compose.onNode(hasText(text) and isEnabled()).scrolledTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Taps the [index]th control that has no text (icon buttons). */
    fun tapIcon(index: Int) {
        // Every text contains "", so this drops any node that has text at all. There is no wait
        // first: the index counts only what is on screen now, and an index past the end throws.
        compose.onAllNodes(hasClickAction() and !hasText("", substring = true))[index].scrolledTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The text of the first node whose text matches [regex], once there is one. */
    fun textMatching(regex: Regex): String {
        // regex.matches needs the whole text to match, not just part of it.
        val matcher = SemanticsMatcher("text matches $regex") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { regex.matches(it.text) }
        }
        waitFor(matcher)
        return compose.onAllNodes(matcher).fetchSemanticsNodes().first().config[SemanticsProperties.Text]
            .first { regex.matches(it.text) }.text
    }

    /** Inside a scrolling screen, brought into view first (then clicked through its semantics, as
     *  the floating tab bar may lie over the screen's bottom edge). */
    private fun SemanticsNodeInteraction.scrolledTo() = apply { runCatching { performScrollTo() } }

    /**
     * No wait here, so the tab bar must already be on screen.
     */
    fun tab(name: String) = compose.onNodeWithContentDescription(name).performSemanticsAction(SemanticsActions.OnClick)

    /** Types into the [index]th text field on screen, replacing what it held. */
    fun type(text: String, index: Int = 0) {
        // Waits for any field, not the [index]th; an index past the fields on screen throws.
        waitFor(hasSetTextAction())
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    }

    /** Onboarding up to the wallet step, under [handle]. */
    fun toWalletStep(handle: String = "alice") {
        tap("Get started")
        type(handle)
        tap("Continue")
        waitFor("Your wallet")
    }

    /** Onboarding by importing [phrase]; ends on the tabs. */
    fun importWallet(phrase: String, handle: String = "alice") {
        toWalletStep(handle)
        tap("I have a recovery phrase")
        type(phrase)
        tap("Import wallet")
        // The Markets tab's content description marks the end of onboarding.
        waitFor(hasContentDescription("Markets"))
    }

    companion object {
        const val FUNDED = "test test test test test test test test test test test junk"
        const val ABANDON = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    }
}

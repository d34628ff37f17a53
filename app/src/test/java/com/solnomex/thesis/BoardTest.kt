/*
 * Checks the thesis board on a stock screen against the live ThesisApi. It seeds one post and
 * counts the posts, then launches with a funded wallet under a chosen handle. It opens the stock
 * through search and posts a unique draft. It then expects the count to rise by one and the new
 * post to sit above the seeded one.
 */
package com.solnomex.thesis

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import com.solnomex.thesis.data.ThesisApi
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoardTest {
    private val compose = createEmptyComposeRule()
    private val app = AppDriver(compose)
    /**
     * Compose is the outer rule, so it is set up before the app launches and torn down after
     * AppDriver closes the activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(compose).around(app)

    /** The stock's posts with their count; a new one posts under the handle and shows first. */
    @Test fun postsAThesis() {
        // Posting before counting guarantees at least one older post to compare positions against.
        ThesisApi.post("DDOG", "early_bird", "Observability spend only grows.")
        val posted = ThesisApi.load("DDOG").size
        app.launchWith(AppDriver.FUNDED, handle = "bull_case")
        app.type("ddog")
        app.tap("Datadog")
        app.waitFor("$posted posted")
        app.waitFor("Observability spend only grows.")
        app.waitFor("as @bull_case")
        // The nanosecond suffix makes the draft unique across runs, so onNodeWithText below
        // matches exactly one node.
        val draft = "Datadog keeps beating guidance. #${System.nanoTime()}"
        // The draft goes into the second text field on the stock screen.
        app.type(draft, index = 1)
        // Submits through the second clickable control that has no text.
        app.tapIcon(1)
        app.waitFor("Thesis posted.")
        app.waitFor("${posted + 1} posted")
        val mine = compose.onNodeWithText(draft).fetchSemanticsNode().positionInRoot.y
        val theirs = compose.onAllNodesWithText("Observability spend only grows.").fetchSemanticsNodes().map { it.positionInRoot.y }
        // A smaller y is higher on screen, so the new post must lie above every copy of the seeded
        // one.
        assertTrue("$mine $theirs", theirs.all { mine < it })
        compose.onAllNodesWithText("@bull_case").onFirst().assertExists()
    }
}

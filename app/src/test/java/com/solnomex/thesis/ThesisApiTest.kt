/*
 * Checks ThesisApi's handle rule, and that a board refusal surfaces as an IOException carrying the
 * board's message.
 */
package com.solnomex.thesis

import com.solnomex.thesis.data.ThesisApi
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Against the board stand-in. */
class ThesisApiTest {
    @Test fun handleRule() {
        // Two characters pass, one and sixteen fail, and a hyphen is refused.
        assertTrue(ThesisApi.isValidHandle("al"))
        assertTrue(ThesisApi.isValidHandle("Bull_Case_2026"))
        assertFalse(ThesisApi.isValidHandle("a"))
        assertFalse(ThesisApi.isValidHandle("a".repeat(16)))
        assertFalse(ThesisApi.isValidHandle("al-ice"))
    }

    @Test fun boardErrorsComeBackAsTheirMessage() {
        val e = assertThrows(IOException::class.java) { ThesisApi.post("AAPL", "alice", "x".repeat(601)) }
        assertEquals("That post is too long.", e.message)
    }
}

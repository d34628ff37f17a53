package com.solnomex.thesis.model

/**
 * A short thesis about a ticker, as shown in the UI.
 */
data class ThesisPost(
    val id: String,
    val symbol: String,    // ticker this thesis is about
    val handle: String,
    val text: String,
    val at: Long,
)

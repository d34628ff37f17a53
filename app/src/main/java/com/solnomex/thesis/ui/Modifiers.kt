package com.solnomex.thesis.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/**
 * A clickable without the default ripple indication. Used for elements that
 * should respond to taps without the standard Material ripple.
 */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    // One source per composition keeps interaction state stable across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // A null indication draws no ripple, but taps still go to onClick.
    clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}

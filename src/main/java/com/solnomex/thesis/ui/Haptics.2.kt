package com.solnomex.thesis.ui

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/**
 * Haptic feedback helper built on the view-based [HapticFeedbackConstants].
 */
class Haptics(private val view: View) {

    /** A quick impact (e.g. a tap on primary tab navigation). */
    fun tap() {
        // Before R the tap ignores the global haptic setting; from R on it ignores only the view's
        // own setting.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            view.performHapticFeedback(
                HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING,
            )
        } else {
            @Suppress("DEPRECATION")
            view.performHapticFeedback(
                HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING,
            )
        }
    }

    /** A confirmation (e.g. a trade executed successfully). */
    fun confirm() {
        // CONFIRM exists only from R; older devices fall back to VIRTUAL_KEY.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        } else {
            @Suppress("DEPRECATION")
            view.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING,
            )
        }
    }
}

/** Remember a [Haptics] instance bound to the current view. */
@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    // Keyed on the view, so a new view yields a new Haptics instead of holding the old one.
    return remember(view) { Haptics(view) }
}

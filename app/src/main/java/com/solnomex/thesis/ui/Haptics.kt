package com.solnomex.thesis.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/**
 * Haptic feedback on the given view, with fallbacks for devices below API 30.
 */
class Haptics(private val view: View) {

    /** Light selection tick. */
    fun tap() = perform(HapticFeedbackConstants.VIRTUAL_KEY)

    /** Heavy impact. */
    fun thud() = perform(HapticFeedbackConstants.LONG_PRESS)

    /** Success notification. */
    fun success() = perform(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.CONFIRM
        else HapticFeedbackConstants.VIRTUAL_KEY,
    )

    /** A confirmation (e.g. a trade executed successfully). */
    fun confirm() {
        // CONFIRM exists only from R; older devices fall back to VIRTUAL_KEY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        } else {
            @Suppress("DEPRECATION")
            view.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING,
            )
        }
    }

    /** Error notification. */
    fun failure() = perform(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT
        else HapticFeedbackConstants.LONG_PRESS,
    )

    /**
     * Every public call funnels through here, so a shared policy, such as a global off switch,
     * belongs in this one place.
     */
    private fun perform(constant: Int) {
        // The returned success flag is ignored, so a device that skips the effect fails silently.
        view.performHapticFeedback(constant)
    }
}

/** Remember a [Haptics] instance bound to the current view. */
@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    // Keyed on the view, so a new view yields a new Haptics instead of holding the old one.
    return remember(view) { Haptics(view) }
}

package com.solnomex.thesis.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The visual system: a cool canvas, white cards, and one blue accent.
 * Spacing and radius are kept to the same handful of values everywhere.
 */
object Theme {
    // Accent
    val brand = Color(0xFF0A5CFF)
    val brandDeep = Color(0xFF0B3FBF)
    val brandSoft = Color(0xFFEDF3FF)

    // Ink
    val ink = Color(0xFF0B0D12)
    val inkSecondary = Color(0xFF666E7D)
    val inkTertiary = Color(0xFF98A0AE)

    // Surfaces
    val wash = Color(0xFFF4F6FA)        // screen background
    /**
     * Pure white cards stand out against the slightly grey wash with no shadow; the border colours
     * below outline them.
     */
    val surface = Color(0xFFFFFFFF)     // cards
    val surfaceSunken = Color(0xFFF6F8FB)
    val line = Color(0xFFE6EAF0)
    val lineStrong = Color(0xFFD3D9E3)

    // Semantic
    val up = Color(0xFF00A06A)
    /**
     * Used where a value has a direction: up for positive, down for negative.
     */
    val down = Color(0xFFE02D3C)

    /**
     * Shared horizontal inset, so screen content lines up at the same edge on every screen.
     */
    val gutter = 20.dp                  // horizontal screen inset
    /**
     * Inputs and buttons share one height, so controls placed side by side line up.
     */
    val controlHeight = 54.dp           // inputs and buttons
    val radius = 18.dp                  // cards
    val radiusSmall = 12.dp
}

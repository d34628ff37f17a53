package com.solnomex.thesis.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solnomex.thesis.R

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

/** Plus Jakarta Sans, listed as four static weights. */
val jakarta = FontFamily(
    Font(R.font.jakarta_regular, FontWeight.Normal),
    Font(R.font.jakarta_medium, FontWeight.Medium),
    Font(R.font.jakarta_semibold, FontWeight.SemiBold),
    Font(R.font.jakarta_bold, FontWeight.Bold),
)

/**
 * The one card recipe: a flat fill with a one-dp hairline border instead of a drop shadow.
 */
fun Modifier.card(
    radius: Dp = Theme.radius,
    fill: Color = Theme.surface,
    border: Color = Theme.line,
): Modifier = this
    .clip(RoundedCornerShape(radius))
    .background(fill)
    .border(1.dp, border, RoundedCornerShape(radius))

/**
 * Same recipe for an arbitrary shape; clip, fill and border all use the one shape so the hairline
 * follows the clipped outline.
 */
fun Modifier.card(
    shape: Shape,
    fill: Color = Theme.surface,
    border: Color = Theme.line,
): Modifier = this
    .clip(shape)
    .background(fill)
    .border(1.dp, border, shape)

/** A recessed well: a card with the sunken fill. */
fun Modifier.sunken(radius: Dp = Theme.radiusSmall): Modifier = card(
    radius = radius,
    fill = Theme.surfaceSunken,
    border = Theme.line,
)

/** The flat backdrop shared by the whole app. */
@Composable
fun AppBackground(modifier: Modifier = Modifier) {
    // Draws only the fill and has no content slot, so it sits underneath the screen's content.
    Box(modifier.fillMaxSize().background(Theme.wash))
}

/*
 * Shared Compose building blocks for screens: buttons, chips, pills, labels, amount text, a
 * sparkline, a divider, a toast and an empty-state card. Sizes and colors come from Theme and the
 * jakarta font family, and most surfaces are shaped through the card(...) modifier extension. Each
 * tappable component gets a haptics handle from rememberHaptics and calls tap() before onClick
 * inside the same click lambda. None keeps its own state apart from PrimaryButton's animated fill,
 * so callers own the selected, enabled and loading flags and pass them in on every recomposition.
 */
package com.solnomex.thesis.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Round icon button with a light haptic on tap. */
@Composable
fun CircleIconButton(icon: ImageVector, modifier: Modifier = Modifier, size: Dp = 42.dp,
                     tint: Color = Theme.ink, onClick: () -> Unit) {
    // The handle is fetched once per composition. tap() runs before onClick, so the feedback comes
    // before whatever the callback triggers.
    val haptics = rememberHaptics()
    Box(
        modifier
            .size(size)
            .card(shape = CircleShape)
            .clickable { haptics.tap(); onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph scales with the button, so at the default 42dp it is about 18.5dp.
        Icon(icon, null, Modifier.size(size * 0.44f), tint = tint)
    }
}

/** Full-width rounded-pill primary call-to-action button, with an optional icon or a
 *  loading spinner before the title. */
@Composable
fun PrimaryButton(title: String, modifier: Modifier = Modifier, icon: ImageVector? = null,
                  enabled: Boolean = true, loading: Boolean = false, color: Color = Theme.brand,
                  onClick: () -> Unit) {
    val haptics = rememberHaptics()
    // When enabled flips, the fill animates between color and Theme.line instead of jumping. The
    // label only names the animation.
    val bg by animateColorAsState(if (enabled) color else Theme.line, label = "primaryFill")
    val fg = if (enabled) Color.White else Theme.inkTertiary
    // Clicks are off while loading as well as when disabled, so extra taps during work never
    // re-run onClick. The loading flag alone does not change colors, so a loading button keeps its
    // enabled fill.
    Box(
        modifier
            .fillMaxWidth()
            .height(Theme.controlHeight)
            .clip(RoundedCornerShape(Theme.controlHeight / 2))
            .background(bg)
            .clickable(enabled = enabled && !loading) { haptics.tap(); onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The spinner takes priority: if loading is set and an icon is given, only the spinner
            // shows. With neither set, the row holds only the title.
            when {
                loading -> CircularProgressIndicator(
                    Modifier.size(17.dp), color = fg, strokeWidth = 2.dp,
                )
                icon != null -> Icon(icon, null, Modifier.size(18.dp), tint = fg)
            }
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta, color = fg)
        }
    }
}

/** A full-width surface/outline button for a secondary action. Same height + rounding as
 *  [PrimaryButton]. */
@Composable
fun SecondaryButton(title: String, modifier: Modifier = Modifier, icon: ImageVector? = null,
                    color: Color = Theme.ink, enabled: Boolean = true, onClick: () -> Unit) {
    val haptics = rememberHaptics()
    // Disabling recolors only the foreground; the card fill is left at its default.
    val fg = if (enabled) color else Theme.inkTertiary
    // A radius of half the control height gives fully round ends, matching the clip PrimaryButton
    // uses.
    Box(
        modifier
            .fillMaxWidth()
            .height(Theme.controlHeight)
            .card(radius = Theme.controlHeight / 2)
            .clickable(enabled = enabled) { haptics.tap(); onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (icon != null) Icon(icon, null, Modifier.size(17.dp), tint = fg)
            Text(title, fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta, color = fg)
        }
    }
}

/** Bottom action bar — a screen's buttons stacked vertically with even gaps. */
@Composable
fun ActionBar(content: @Composable ColumnScope.() -> Unit) {
    // The content runs in ColumnScope, so callers can use scope modifiers on each button. Buttons
    // are spaced 10dp apart.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Theme.gutter)
            // Small breathing room below the buttons.
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/** Selectable filter chip. */
@Composable
fun Chip(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val haptics = rememberHaptics()
    // The radius of 20dp is half the 40dp height, which gives a full pill. The padding comes after
    // clickable, so the whole pill, padding included, responds to taps.
    Box(
        modifier
            .height(40.dp)
            .card(
                radius = 20.dp,
                fill = if (selected) Theme.brand else Theme.surface,
                border = if (selected) Theme.brand else Theme.line,
            )
            .clickable { haptics.tap(); onClick() }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = jakarta,
            color = if (selected) Color.White else Theme.inkSecondary,
        )
    }
}

/** Small read-only info pill (icon + text). */
@Composable
fun InfoPill(text: String, modifier: Modifier = Modifier, icon: ImageVector? = null,
             color: Color = Theme.inkSecondary, fill: Color = Theme.surface) {
    // The pill is display-only with no click handling. The 15dp radius is half of its 30dp height.
    Box(
        modifier
            .height(30.dp)
            .card(radius = 15.dp, fill = fill)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (icon != null) Icon(icon, null, Modifier.size(13.dp), tint = color)
            Text(text, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = jakarta, color = color)
        }
    }
}

/** Small uppercase section label. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() uses locale-invariant rules, so the label looks the same whatever the
    // device language.
    Text(
        text.uppercase(),
        modifier,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = jakarta,
        color = Theme.inkTertiary,
        letterSpacing = 1.sp,
    )
}

/**
 * The screen heading is 30sp bold in the primary ink color. It has no line limit, so long titles
 * wrap.
 */
@Composable
fun ScreenTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = jakarta,
        color = Theme.ink,
    )
}

/** Big number display with an optional smaller unit label beside it. */
@Composable
fun BigAmount(amount: String, modifier: Modifier = Modifier, unit: String? = null,
              amountSize: TextUnit = 48.sp) {
    // Bottom alignment puts the two texts on a shared lower edge, and the unit's 6dp bottom
    // padding lifts it slightly. At the default 48sp the unit is 15.36sp.
    Row(modifier, verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // The amount is held to one line and ends with an ellipsis when too wide. The unit text
        // has no such limit.
        Text(
            amount,
            fontSize = amountSize,
            fontWeight = FontWeight.Bold,
            fontFamily = jakarta,
            color = Theme.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (unit != null) {
            Text(
                unit,
                fontSize = amountSize * 0.32f,
                fontWeight = FontWeight.SemiBold,
                fontFamily = jakarta,
                color = Theme.inkTertiary,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }
    }
}

/** Line sparkline. Draws nothing when < 2 points. */
@Composable
fun Sparkline(values: List<Double>, modifier: Modifier = Modifier, color: Color = Theme.brand,
              strokeWidth: Dp = 2.dp) {
    // An empty Box still applies the modifier's size, so layout does not shift when data later
    // arrives.
    if (values.size < 2) {
        Box(modifier); return
    }
    Canvas(modifier) {
        // min() and max() throw on an empty list, which the size guard above rules out.
        val lo = values.min()
        // For a flat series the range would be 0. It is replaced with 1 to avoid dividing by zero,
        // so every point then maps to y = height, the bottom edge.
        val range = (values.max() - lo).let { if (it > 0.0) it else 1.0 }
        // Points are spread evenly from x = 0 to x = width. For example, 5 values on a 200px
        // canvas give a step of 50px.
        val stepX = size.width / (values.size - 1)
        val path = Path()
        values.forEachIndexed { i, v ->
            val x = i * stepX
            // Canvas y grows downward, so the ratio is flipped: the minimum lands at height and
            // the maximum at 0. For values 10, 20, 30, the 20 lands at height × 0.5.
            val y = size.height * (1f - ((v - lo) / range).toFloat())
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        // The path is stroked, not filled, with round caps and joins. Because the stroke is
        // centered on the path, half its width lies beyond the box at the top and bottom extremes.
        drawPath(
            path,
            color = color,
            style = Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/** Color for a value's direction: up, down or neutral. */
fun directionColor(value: Double): Color = when {
    // Exact zero goes to the else branch, and so does NaN, because both comparisons are false for
    // it.
    value > 0 -> Theme.up
    value < 0 -> Theme.down
    else -> Theme.inkSecondary
}

/** A 1dp hairline divider in the standard separator color. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and the full width and 1dp height are applied after it.
    Box(modifier.fillMaxWidth().height(1.dp).background(Theme.line))
}

/** Centered pill message overlay. */
@Composable
fun ToastView(text: String, modifier: Modifier = Modifier, error: Boolean = false) {
    // The 22dp radius is half the 44dp minimum height, so a one-line toast is a full pill, while
    // taller toasts keep 22dp corners. A transparent border leaves only the fill visible.
    Box(
        modifier
            .heightIn(min = 44.dp)
            .card(radius = 22.dp, fill = if (error) Theme.down else Theme.ink, border = Color.Transparent)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text beyond three lines is cut off, since no overflow is set and the default is clip.
        Text(
            text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = jakarta,
            color = Color.White,
            maxLines = 3,
            textAlign = TextAlign.Center,
        )
    }
}

/** Neutral empty/error card with a title and body. */
@Composable
fun EmptyState(title: String, body: String, modifier: Modifier = Modifier) {
    // The padding is applied after card, so it sits inside the surface.
    Column(
        modifier.fillMaxWidth().card().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta, color = Theme.ink)
        // This Box is a fixed 6dp spacer between the title and the body.
        Box(Modifier.height(6.dp))
        Text(body, fontSize = 14.sp, fontFamily = jakarta, color = Theme.inkSecondary, lineHeight = 20.sp)
    }
}

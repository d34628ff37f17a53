/*
 * Shows a stock symbol inside a rounded, sunken card. Coil loads a logo image for the symbol, and
 * if that load fails, a state flag switches the card to a text monogram of the ticker. The flag is
 * keyed on the symbol, so a new symbol tries the image again.
 */
package com.solnomex.thesis.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/** A stock's logo, fetched from a logo CDN, with a ticker monogram fallback. */
@Composable
fun StockLogo(symbol: String, modifier: Modifier = Modifier, size: Dp = 42.dp) {
    var failed by remember(symbol) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .size(size)
            .card(radius = size * 0.28f, fill = Theme.surfaceSunken),
        contentAlignment = Alignment.Center,
    ) {
        if (failed) {
            // Shows at most four characters. At the default 42 dp, a four-letter ticker such as
            // "AAPL" gets 42 × 0.22 = 9.24 sp and a three-letter one gets 42 × 0.29 ≈ 12.2 sp, so
            // the longer text uses a smaller font.
            Text(
                text = symbol.take(4),
                color = Theme.inkSecondary,
                fontSize = (size.value * if (symbol.length > 3) 0.22f else 0.29f).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = jakarta,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        } else {
            // The symbol is inserted into the URL as given, and the image is inset by 16% of the
            // size on every side (6.72 dp at the default 42 dp).
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data("https://assets.parqet.com/logos/symbol/$symbol?format=png&size=256")
                    .crossfade(true)
                    .build(),
                contentDescription = symbol,
                contentScale = ContentScale.Fit,
                onError = { failed = true },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(size * 0.16f),
            )
        }
    }
}

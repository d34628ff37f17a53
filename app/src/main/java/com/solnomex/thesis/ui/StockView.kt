/*
 * Renders a full-screen detail page for one stock and its thesis discussion. StockView finds the
 * stock's quote in the store by symbol and asks the store to load theses for that symbol. It then
 * stacks a header, the price block, an optional premium pill and one-month chart, the shared trade
 * panel and the thesis board in one scrolling column. ThesisBoard holds a local draft and a
 * posting flag, reads handle, loading state and posts from the store, and submits through
 * store.postThesis. ThesisRow draws one post.
 */
package com.solnomex.thesis.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.thesis.data.ThesisApi
import com.solnomex.thesis.model.Money
import com.solnomex.thesis.model.Stock
import com.solnomex.thesis.model.ThesisPost
import com.solnomex.thesis.store.AppStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Locale.US keeps month abbreviations in English on every device. No zone is set, so times follow
 * the default time zone, and HH gives a 24-hour clock, e.g. "Mar 4, 14:05".
 */
private val stamp = SimpleDateFormat("MMM d, HH:mm", Locale.US)

/** Detail screen for one stock: price, trading panel and the thesis board. */
@Composable
fun StockView(store: AppStore, stock: Stock, onClose: () -> Unit) {
    // Null until the store has a quote for this symbol. Null shows the dash and "Fetching the
    // pool…" placeholders and hides the pill and chart. Only the first match on symbol is used.
    val quote = store.quotes.firstOrNull { it.stock.symbol == stock.symbol }

    // Keyed on the symbol, so the load reruns when a different stock is shown, not on every
    // recomposition.
    LaunchedEffect(stock.symbol) { store.loadThesis(stock.symbol) }

    Box(Modifier.fillMaxSize()) {
        AppBackground()
        // systemBarsPadding and imePadding come before verticalScroll, so the scrolling area stays
        // clear of the bars and the keyboard, including while typing a thesis.
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Theme.gutter, vertical = 0.dp),
        ) {
            Spacer(Modifier.height(10.dp))
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                StockLogo(stock.symbol, size = 46.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(stock.symbol, color = Theme.ink, fontSize = 22.sp,
                        fontWeight = FontWeight.Bold, fontFamily = jakarta)
                    Text(stock.name, color = Theme.inkTertiary, fontSize = 13.sp, fontFamily = jakarta,
                        maxLines = 1)
                }
                CircleIconButton(Icons.Rounded.Close, onClick = onClose)
            }

            Spacer(Modifier.height(22.dp))

            // Price
            BigAmount(quote?.let { Money.usd(it.onChainUsd) } ?: "—", amountSize = 46.sp)
            Spacer(Modifier.height(6.dp))
            // Shows the pool price per share with at most six fraction digits.
            Text(
                quote?.let { "${Money.format(it.ethPerShare, maxFraction = 6)} ETH per share" }
                    ?: "Fetching the pool…",
                color = Theme.inkSecondary, fontSize = 14.sp, fontFamily = jakarta,
            )
            if (quote != null) {
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    PremiumPill(quote)
                }
                // A line needs at least two points, so a history of zero or one point skips the
                // whole chart card, including the percent label.
                if (quote.history.size > 1) {
                    Spacer(Modifier.height(18.dp))
                    Column(Modifier.fillMaxWidth().card(radius = 22.dp).padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Eyebrow("Last month on the exchange", Modifier.weight(1f))
                            Text(
                                Money.signedPercent(quote.changePercent),
                                color = directionColor(quote.changePercent),
                                fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        Sparkline(quote.history, Modifier.fillMaxWidth().height(80.dp),
                            directionColor(quote.changePercent), strokeWidth = 2.5.dp)
                    }
                }
            }

            Spacer(Modifier.height(18.dp))

            TradePanel(store, stock)

            Spacer(Modifier.height(24.dp))

            ThesisBoard(store, stock)

            Spacer(Modifier.height(120.dp))
        }
    }
}

/**
 * Shows the thesis count or a spinner, a capped writing box with a send button gated on a valid
 * handle, and the list of posts from the store.
 */
@Composable
private fun ThesisBoard(store: AppStore, stock: Stock) {
    // Keyed on the symbol, so moving to another stock starts with an empty draft.
    var draft by remember(stock.symbol) { mutableStateOf("") }
    var posting by remember { mutableStateOf(false) }
    // Drives both the "as @handle" label and whether sending is allowed.
    val validHandle = ThesisApi.isValidHandle(store.handle)

    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Thesis", color = Theme.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                fontFamily = jakarta, modifier = Modifier.weight(1f))
            // While loading, a spinner stands in for the count, so a stale count from the previous
            // load is not shown.
            if (store.thesisLoading) {
                CircularProgressIndicator(modifier = Modifier.size(15.dp),
                    color = Theme.inkTertiary, strokeWidth = 2.dp)
            } else {
                Text("${store.thesisPosts.size} posted", color = Theme.inkTertiary,
                    fontSize = 13.sp, fontFamily = jakarta)
            }
        }
        Spacer(Modifier.height(12.dp))

        // The writing box; drafts are capped at 600 characters.
        Column(Modifier.fillMaxWidth().card(radius = 22.dp).padding(14.dp)) {
            Box(Modifier.fillMaxWidth().height(72.dp)) {
                // onValueChange drops any edit whose result is longer than ThesisApi.MAX_TEXT,
                // keeping the old draft. A paste that would overflow is rejected whole, not
                // truncated.
                BasicTextField(
                    value = draft,
                    onValueChange = { if (it.length <= ThesisApi.MAX_TEXT) draft = it },
                    textStyle = TextStyle(Theme.ink, 15.sp, fontFamily = jakarta, lineHeight = 21.sp),
                    cursorBrush = SolidColor(Theme.brand),
                    modifier = Modifier.fillMaxSize(),
                    decorationBox = { inner ->
                        if (draft.isEmpty()) {
                            // The hint is drawn behind the inner field only while the draft is
                            // empty, and disappears on the first typed character.
                            Text("Why are you long or short ${stock.symbol}?", color = Theme.inkTertiary,
                                fontSize = 15.sp, fontFamily = jakarta)
                        }
                        inner()
                    },
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (validHandle) "as @${store.handle}" else "set a handle in Wallet first",
                    color = if (validHandle) Theme.inkTertiary else Theme.down,
                    fontSize = 12.5.sp, fontFamily = jakarta, modifier = Modifier.weight(1f),
                )
                // The draft must have at least two characters after trimming, e.g. " a " trims to
                // "a" (length 1), so it cannot be sent. This value only colors the button.
                val canPost = draft.trim().length >= 2 && validHandle && !posting
                Box(
                    Modifier
                        .size(38.dp)
                        .card(
                            CircleShape,
                            fill = if (canPost) Theme.brand else Theme.surfaceSunken,
                            border = Color.Transparent,
                        )
                        .clickableNoRipple {
                            // The click handler checks the same condition again because the Box
                            // stays clickable when disabled. While posting is true, further taps
                            // do nothing, so one tap sends one request.
                            if (draft.trim().length >= 2 && validHandle && !posting) {
                                posting = true
                                // Sends the trimmed text. The callback clears posting either way
                                // but empties the draft only on success, so a failed post keeps
                                // the text for another try.
                                store.postThesis(stock.symbol, draft.trim()) { ok ->
                                    posting = false
                                    if (ok) draft = ""
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // A spinner replaces the send icon while the request is in flight.
                    if (posting) {
                        CircularProgressIndicator(modifier = Modifier.size(15.dp),
                            color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Rounded.Send, contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (canPost) Color.White else Theme.inkTertiary)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // The empty message appears only once loading is done. During a load with no posts, an
        // empty column is shown under the header spinner instead.
        if (store.thesisPosts.isEmpty() && !store.thesisLoading) {
            Text("Nobody has written one yet. Be first.", color = Theme.inkTertiary,
                fontSize = 14.sp, fontFamily = jakarta, modifier = Modifier.padding(vertical = 12.dp))
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every post is composed at once, in the store's order. A plain Column fits inside
                // the parent verticalScroll, whose unbounded height a lazy list could not take.
                store.thesisPosts.forEach { post -> ThesisRow(post) }
            }
        }
    }
}

/**
 * Draws one post as a card: the handle, the time it was posted, then the full text.
 */
@Composable
private fun ThesisRow(post: ThesisPost) {
    Column(Modifier.fillMaxWidth().card(radius = 18.dp).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("@${post.handle}", color = Theme.brand, fontSize = 13.5.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = jakarta, modifier = Modifier.weight(1f))
            // post.at is passed to Date(long), so it is read as epoch milliseconds.
            Text(stamp.format(Date(post.at)), color = Theme.inkTertiary, fontSize = 11.5.sp,
                fontFamily = jakarta)
        }
        Spacer(Modifier.height(6.dp))
        Text(post.text, color = Theme.ink, fontSize = 14.5.sp, lineHeight = 20.sp,
            fontFamily = jakarta)
    }
}

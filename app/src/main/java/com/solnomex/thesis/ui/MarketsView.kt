/*
 * Draws the markets screen in Jetpack Compose: a header with title, an ETH price line, a refresh
 * control, a search field and a stale-prices warning, followed by a lazy list of quote rows.
 * Everything is read from one shared AppStore, and the search field writes its text back into
 * store.search. The list draws store.visibleQuotes and does not apply the search text itself.
 * Tapping a row passes its Stock to the caller's onOpen callback, and an empty list gets a message
 * chosen by EmptyMarkets. premiumSentence and PremiumPill describe how far the on-chain price sits
 * from the exchange price.
 */
package com.solnomex.thesis.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solnomex.thesis.model.Money
import com.solnomex.thesis.model.Quote
import com.solnomex.thesis.model.Stock
import com.solnomex.thesis.store.AppStore

/** Header with search, followed by the list of visible quotes. */
@Composable
fun MarketsView(store: AppStore, onOpen: (Stock) -> Unit) {
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Header(store)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = Theme.gutter, end = Theme.gutter, top = 4.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows are keyed by symbol so Compose keeps each row's state when the list reorders or
            // filters; LazyColumn throws if two visible quotes share a symbol.
            items(store.visibleQuotes, key = { it.stock.symbol }) { quote ->
                MarketRow(quote) { onOpen(quote.stock) }
            }
            // The empty state is an item of the same LazyColumn, so it gets the same gutters and
            // scrolls like a row; it appears only when no quote is visible.
            if (store.visibleQuotes.isEmpty()) item { EmptyMarkets(store) }
        }
    }
}

@Composable
private fun Header(store: AppStore) {
    Column(Modifier.padding(horizontal = Theme.gutter)) {
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Markets",
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = jakarta,
                    color = Theme.ink,
                )
                // An ethUsd of zero or below counts as unknown, so the line falls back to the
                // chain name alone, e.g. ethUsd = 0.0 gives just the chain label.
                val eth = if (store.ethUsd > 0) "ETH ${Money.usd(store.ethUsd)} · Robinhood Chain" else "Robinhood Chain"
                Text(eth, fontSize = 13.sp, fontFamily = jakarta, color = Theme.inkTertiary)
            }
            // While loading, a spinner takes the refresh button's place, so refresh cannot be
            // triggered again until the store clears loading.
            if (store.loading) {
                Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(19.dp), color = Theme.brand, strokeWidth = 2.dp,
                    )
                }
            } else {
                CircleIconButton(Icons.Rounded.Refresh) { store.refresh() }
            }
        }
        Spacer(Modifier.height(14.dp))
        SearchField(store)
        // The warning appears only while store.stale is set; the spacers inside the branch keep
        // the gap from doubling when it is hidden.
        if (store.stale) {
            Spacer(Modifier.height(10.dp))
            Text(
                "Showing saved prices — the network is rate limiting.",
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = jakarta,
                color = Theme.down,
            )
        }
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
private fun SearchField(store: AppStore) {
    Row(
        modifier = Modifier.fillMaxWidth().height(46.dp).card(radius = 23.dp).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Search, null, tint = Theme.inkTertiary, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(10.dp))
        // The field holds no local state: each keystroke is written straight into store.search and
        // read back from it on the next recomposition.
        BasicTextField(
            value = store.search,
            onValueChange = { store.search = it },
            singleLine = true,
            textStyle = TextStyle(color = Theme.ink, fontSize = 15.sp, fontFamily = jakarta),
            cursorBrush = SolidColor(Theme.brand),
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                if (store.search.isEmpty()) {
                    // The placeholder is drawn only while the search text is empty; inner() must
                    // still be called after it, or the editable text would not be shown.
                    Text("Search a ticker", fontSize = 15.sp, fontFamily = jakarta, color = Theme.inkTertiary)
                }
                inner()
            },
        )
    }
}

/** One tracked stock: logo, symbol and name, a sparkline, price and change. */
@Composable
private fun MarketRow(quote: Quote, onOpen: () -> Unit) {
    val haptics = rememberHaptics()
    Row(
        modifier = Modifier.fillMaxWidth().card(radius = 22.dp)
            .clickableNoRipple { haptics.tap(); onOpen() }
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        StockLogo(quote.stock.symbol, size = 44.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(quote.stock.symbol, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = jakarta, color = Theme.ink)
            Text(
                quote.stock.name,
                fontSize = 12.5.sp,
                fontFamily = jakarta,
                color = Theme.inkTertiary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A sparkline needs at least two points to form a line, so with zero or one history entry
        // it is left out and the price column moves left.
        if (quote.history.size > 1) {
            Sparkline(
                quote.history,
                modifier = Modifier.width(52.dp).height(26.dp),
                color = directionColor(quote.changePercent),
            )
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The on-chain price is shown even when there is no exchange price to compare against.
            Text(
                Money.usd(quote.onChainUsd),
                fontSize = 15.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = jakarta,
                color = Theme.ink,
            )
            // Without an exchange price the change percent is replaced by a neutral "on-chain"
            // label, because the percent has nothing to be measured against.
            Text(
                if (quote.hasRealPrice) Money.signedPercent(quote.changePercent) else "on-chain",
                fontSize = 12.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = jakarta,
                color = if (quote.hasRealPrice) directionColor(quote.changePercent) else Theme.inkTertiary,
            )
        }
    }
}

/**
 * Describes how far the on-chain price sits above or below the exchange price.
 */
internal fun premiumSentence(quote: Quote): String {
    // Returns early so premiumPercent and realPrice are only read when an exchange price exists.
    if (!quote.hasRealPrice) return "No exchange price to compare against."
    val p = quote.premiumPercent
    // Zero counts as "above", so a premium of exactly 0 reads "Trades 0.00% above …".
    val side = if (p >= 0) "above" else "below"
    // The sign goes into the word, and the number is always positive: premiumPercent = -1.234 with
    // realPrice = 100 gives "Trades 1.23% below" followed by Money.usd(100). format uses the
    // default locale, so the decimal separator can be a comma.
    return "Trades %.2f%% %s %s".format(kotlin.math.abs(p), side, Money.usd(quote.realPrice))
}

@Composable
fun PremiumPill(quote: Quote, modifier: Modifier = Modifier) {
    // p is read even without an exchange price, but it only affects the colour when hasRealPrice
    // is true.
    val p = quote.premiumPercent
    Box(modifier = modifier.card(RoundedCornerShape(14.dp)).padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(
            premiumSentence(quote),
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = jakarta,
            color = if (quote.hasRealPrice) directionColor(p) else Theme.inkTertiary,
        )
    }
}

/** What the list shows when no quote is visible: still loading, no match, or no prices at all. */
@Composable
fun EmptyMarkets(store: AppStore) {
    // Order matters: loading wins first. "No match" needs both non-blank search text and at least
    // one loaded quote; search "xyz" with an empty quotes list falls through to the
    // unreachable-chain message.
    when {
        store.loading -> EmptyState("Loading markets", "Reading the pools and the exchange.")
        store.search.isNotBlank() && store.quotes.isNotEmpty() ->
            EmptyState("No match", "Nothing is listed under \"${store.search.trim()}\".")
        else -> EmptyState("No prices right now", "The chain could not be reached. Tap refresh to try again.")
    }
}

/*
 * Lists the portfolio in one lazy column: a header with the total USD value and the ETH balance,
 * then one tappable row per position, then the session's trades when there are any. Every figure
 * comes from the store. A tapped position sends its stock to onOpen, and the root opens that
 * stock's screen. Amounts are cut rather than rounded by Money.format, so a displayed figure never
 * exceeds the held amount.
 */
package com.solnomex.thesis.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.thesis.model.Money
import com.solnomex.thesis.model.Position
import com.solnomex.thesis.model.Stock
import com.solnomex.thesis.model.TradeRecord
import com.solnomex.thesis.store.AppStore

/** The wallet's total, its positions by value, and the trades placed this session. */
@Composable
fun PortfolioView(store: AppStore, onOpen: (Stock) -> Unit) {
    // The 110 dp bottom padding lets the last row scroll clear of the floating tab bar.
    LazyColumn(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        contentPadding = PaddingValues(start = Theme.gutter, end = Theme.gutter, top = 10.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is a single lazy item, so it scrolls away with the list.
        item {
            ScreenTitle("Portfolio")
            Spacer(Modifier.height(14.dp))
            Eyebrow("Total value")
            BigAmount(Money.usd(store.portfolioUsd), amountSize = 40.sp)
            // Six fraction digits are kept, cut down: 0.1234567 ETH reads "0.123456".
            Text(
                "${Money.format(store.ethBalance, maxFraction = 6)} ETH in the wallet",
                color = Theme.inkTertiary, fontSize = 13.sp, fontFamily = jakarta,
            )
            Spacer(Modifier.height(8.dp))
        }
        // Lazy keys must be unique, so each symbol may appear in only one position. The key also
        // keeps a row's state attached to its stock when the order changes.
        items(store.positions, key = { it.stock.symbol }) { position ->
            PositionRow(position) { onOpen(position.stock) }
        }
        // Shown only when there are no positions; the header still shows the totals.
        if (store.positions.isEmpty()) item(content = emptyPortfolioItem)
        // The header and the rows appear together, and only when trades exist.
        if (store.trades.isNotEmpty()) {
            item(content = sessionHeaderItem)
            // Keyed by transaction hash, so a trade whose status changes keeps its row.
            items(store.trades, key = { it.hash }) { TradeRow(it) }
        }
    }
}

@Composable
private fun PositionRow(position: Position, onOpen: () -> Unit) {
    // Each row remembers its own Haptics bound to the current view.
    val haptics = rememberHaptics()
    Row(
        Modifier.fillMaxWidth().card(radius = 22.dp)
            .clickableNoRipple { haptics.tap(); onOpen() }
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        StockLogo(position.stock.symbol, size = 44.dp)
        Column(Modifier.weight(1f)) {
            Text(position.stock.symbol, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = jakarta, color = Theme.ink)
            // Four fraction digits, cut down: 1.23456 shares reads "1.2345".
            Text("${Money.format(position.shares, maxFraction = 4)} shares", fontSize = 12.5.sp,
                fontFamily = jakarta, color = Theme.inkTertiary)
        }
        // valueUsd multiplies shares by the pool's ETH per share and by ETH's USD price. For
        // example, 2 shares at 0.5 ETH with ETH at 3,000 gives $3,000.00.
        Text(Money.usd(position.valueUsd), fontSize = 15.5.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = jakarta, color = Theme.ink)
    }
}

@Composable
private fun TradeRow(trade: TradeRecord) {
    Row(
        Modifier.fillMaxWidth().card(radius = 18.dp).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        StockLogo(trade.symbol, size = 36.dp)
        Column(Modifier.weight(1f)) {
            Text((if (trade.buying) "Buy " else "Sell ") + trade.symbol, fontSize = 14.5.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = jakarta, color = Theme.ink)
            val shares = "${Money.format(trade.shares, maxFraction = 4)} ${trade.symbol}"
            val eth = "${Money.format(trade.ethWei, maxFraction = 6)} ETH"
            // The arrow runs from what was given to what was received: a buy spends ETH for
            // shares, and a sell does the reverse.
            Text(if (trade.buying) "$eth → $shares" else "$shares → $eth", fontSize = 12.5.sp,
                fontFamily = jakarta, color = Theme.inkTertiary)
        }
        // This label and the colour below both switch over the same three statuses. A new status
        // has to be added to both.
        Text(
            when (trade.status) {
                TradeRecord.Status.PENDING -> "Pending"
                TradeRecord.Status.CONFIRMED -> "Confirmed"
                TradeRecord.Status.FAILED -> "Failed"
            },
            fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta,
            color = when (trade.status) {
                TradeRecord.Status.PENDING -> Theme.inkSecondary
                TradeRecord.Status.CONFIRMED -> Theme.up
                TradeRecord.Status.FAILED -> Theme.down
            },
        )
    }
}

/*
 * Renders the buy/sell form for one stock and drives a trade through AppStore. The typed text is
 * turned into wei, checked against what the store says can be spent, and re-quoted after a pause
 * by an effect that clears the previous quote first. The amount and the held balance are keyed on
 * the stock symbol, so switching stock starts them fresh, while side and slippage carry over. The
 * button is enabled only once a positive quote exists, the amount fits the budget and no trade is
 * running. It then passes amount, side and slippage to store.trade.
 */
package com.solnomex.thesis.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.thesis.model.Money
import com.solnomex.thesis.model.Stock
import com.solnomex.thesis.store.AppStore
import java.math.BigInteger
import kotlinx.coroutines.delay

// Slippage choices offered to the user: 100*percent paired with its label.
private val SLIPPAGE = listOf(50 to "0.5%", 100 to "1%", 300 to "3%")

/**
 * The buy/sell surface for a stock: the output amount is re-quoted through
 * the store as the entered amount changes.
 */
@Composable
fun TradePanel(store: AppStore, stock: Stock) {
    // Not keyed on the symbol, so the chosen side survives a change of stock.
    var buying by remember { mutableStateOf(true) }
    // Keyed on the symbol, so opening another stock empties the field.
    var amount by remember(stock.symbol) { mutableStateOf("") }
    // Assigned only from SLIPPAGE pills after this, so it always matches one of them; it is passed
    // unchanged to store.trade.
    var slippage by remember { mutableStateOf(100) } // 100 = 1%
    // Zero means there is no usable quote: the output row shows a dash and the button stays
    // disabled until a positive value arrives.
    var quoted by remember { mutableStateOf(BigInteger.ZERO) }
    var quoting by remember { mutableStateOf(false) }
    var held by remember(stock.symbol) { mutableStateOf(BigInteger.ZERO) }

    // Re-read the held stock balance whenever the positions list changes.
    LaunchedEffect(stock.symbol, store.positions) {
        // When selling, this value serves as both the shown balance and the spending cap.
        held = store.sharesOf(stock)
    }

    // A null result skips quoting, disables the button and never counts as over budget.
    val amountWei = remember(amount) { Money.toWei(amount) }

    // Re-quote 350ms after the amount stops changing.
    LaunchedEffect(amountWei, buying, stock.symbol) {
        // Cleared first so a stale quote for the previous amount, side or stock is never shown or
        // used to enable the button while the new one is pending, and a spinner left by a
        // cancelled quote is dropped.
        quoted = BigInteger.ZERO; quoting = false
        // A null, zero or negative amount leaves quoted at zero, so the output row shows a dash
        // and no spinner.
        if (amountWei == null || amountWei.signum() <= 0) return@LaunchedEffect
        quoting = true
        // A change to any key cancels this coroutine during the wait, so typing "1.5" quickly
        // issues one quote, not three.
        delay(350)
        // If the keys change while the quote is in flight, this result is dropped with the
        // cancelled coroutine. The reset at the top of the next run clears the spinner.
        quoted = store.quote(stock, amountWei, buying)
        quoting = false
    }

    // Buying shows ethBalance but caps the amount by store.spendable, so the cap can be below the
    // shown balance.
    val balance = if (buying) store.ethBalance else held
    val spendable = if (buying) store.spendable else held
    // For example, with spendable at 1e18 wei, entering 1.5 gives 1.5e18 > 1e18. The amount turns
    // red and the button is disabled.
    val overBudget = amountWei != null && amountWei > spendable
    val sellingToken = if (buying) "ETH" else stock.symbol
    val buyingToken = if (buying) stock.symbol else "ETH"

    Column(Modifier.fillMaxWidth().card(24.dp).padding(16.dp)) {
        // Buy/Sell split the width equally.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching side empties the amount, which also resets the quote through the effect
            // above.
            Chip("Buy", buying, Modifier.weight(1f)) { buying = true; amount = "" }
            Chip("Sell", !buying, Modifier.weight(1f)) { buying = false; amount = "" }
        }
        Spacer(Modifier.height(16.dp))

        Eyebrow(if (buying) "You pay" else "You sell")
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The separators are not limited in count here, so "1.2.3" can be typed. Whether it
            // parses is left to Money.toWei.
            BasicTextField(
                value = amount,
                onValueChange = { v -> amount = v.filter { it.isDigit() || it == '.' || it == ',' } },
                singleLine = true,
                textStyle = TextStyle(
                    fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = jakarta,
                    color = if (overBudget) Theme.down else Theme.ink
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                cursorBrush = SolidColor(Theme.brand),
                modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    if (amount.isEmpty()) Text("0", color = Theme.inkTertiary, fontSize = 34.sp,
                        fontWeight = FontWeight.Bold, fontFamily = jakarta)
                    inner()
                }
            )
            Text(sellingToken, color = Theme.inkTertiary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = jakarta)
        }

        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Builds the balance line with 6 fraction digits for ETH and 4 for the stock.
            val held = (if (buying) "Balance " else "You hold ") +
                Money.format(balance, maxFraction = if (buying) 6 else 4) +
                (if (buying) " ETH" else " ${stock.symbol}")
            Text(held, color = if (overBudget) Theme.down else Theme.inkTertiary,
                fontSize = 12.5.sp, fontFamily = jakarta, modifier = Modifier.weight(1f))
            // Max fills in spendable, not the shown balance. Stock amounts get 8 fraction digits,
            // more than the 4 shown in the balance line.
            Box(Modifier
                .card(CircleShape, fill = Theme.brandSoft, border = Theme.brandSoft)
                .clickableNoRipple { amount = Money.format(spendable, maxFraction = if (buying) 6 else 8) }
                .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text("Max", color = Theme.brand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = jakarta)
            }
        }

        Spacer(Modifier.height(16.dp))
        Hairline()
        Spacer(Modifier.height(14.dp))

        // Quoted output for the entered amount.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("You receive", color = Theme.inkSecondary, fontSize = 13.sp, fontFamily = jakarta,
                modifier = Modifier.weight(1f))
            // Only the quote row shows a spinner; the rest of the form stays usable while quoting.
            if (quoting) {
                CircularProgressIndicator(modifier = Modifier.size(14.dp),
                    color = Theme.inkTertiary, strokeWidth = 2.dp)
            } else {
                // A positive quote is labelled with the token received: the stock when buying, ETH
                // when selling.
                val out = if (quoted.signum() > 0)
                    "${Money.format(quoted, maxFraction = 6)} $buyingToken" else "—"
                Text(out, color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = jakarta)
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Max slippage", color = Theme.inkSecondary, fontSize = 13.sp, fontFamily = jakarta,
                modifier = Modifier.weight(1f))
            // Fixed slippage choices shown as pills.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                // Each pair gives the stored slippage value and the label shown on its pill.
                SLIPPAGE.forEach { (bps, label) ->
                    val selected = bps == slippage
                    Box(Modifier
                        .card(CircleShape,
                            fill = if (selected) Theme.brand else Theme.surfaceSunken,
                            border = if (selected) Theme.brand else Theme.line)
                        .clickableNoRipple { slippage = bps }
                        .padding(horizontal = 11.dp, vertical = 6.dp)
                    ) {
                        Text(label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta,
                            color = if (selected) Color.White else Theme.inkSecondary)
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Top) {
            Text("Pool fee", color = Theme.inkSecondary, fontSize = 13.sp, fontFamily = jakarta,
                modifier = Modifier.weight(1f))
            Text("${stock.feeLabel} · Uniswap V3",
                color = Theme.inkSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                fontFamily = jakarta)
        }
        Spacer(Modifier.height(18.dp))

        // All five conditions must hold. A busy trade blocks a second submission even when
        // everything else is valid.
        val ready = amountWei != null && amountWei.signum() > 0 && !overBudget &&
            quoted.signum() > 0 && !store.tradeBusy
        // Say WHAT stopped the trade, not just that it didn't happen.
        val label = when {
            // A running trade outranks every other label, and a blank stage falls back to
            // "Working".
            store.tradeBusy -> store.tradeStage.ifBlank { "Working" }
            // The wording mentions gas because the buy cap is store.spendable rather than the ETH
            // balance shown above.
            overBudget && buying -> "Not enough ETH for this and gas"
            overBudget -> "Not enough ${stock.symbol}"
            buying -> "Buy ${stock.symbol}"
            else -> "Sell ${stock.symbol}"
        }
        PrimaryButton(
            title = label,
            enabled = ready,
            loading = store.tradeBusy,
            color = if (buying) Theme.brand else Theme.down,
            onClick = {
                if (amountWei != null) {
                    // The callback flag clears the field on success. That also zeroes the quote
                    // and disables the button until a new amount is entered.
                    store.trade(stock, amountWei, buying, slippage) { if (it) amount = "" }
                }
            }
        )
        Spacer(Modifier.height(10.dp))
        // Shown below the button regardless of side, amount or trade state.
        Text("This signs a real transaction on Robinhood Chain and spends your own ETH.",
            color = Theme.inkTertiary, fontSize = 11.5.sp, fontFamily = jakarta, lineHeight = 16.sp)
    }
}

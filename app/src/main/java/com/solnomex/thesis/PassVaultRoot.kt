/*
 * Picks what fills the screen from the store and three pieces of local state. Onboarding shows
 * while there is no wallet or onboarding has not called back; otherwise an open stock's screen
 * shows, or else the selected tab with the floating bar over it. Tab views report a tapped stock
 * through onOpen, which fills the open slot, and the stock screen clears it through onClose. The
 * store's toast is drawn last in the same Box, so it lies over whichever screen is showing.
 * BottomBar draws one icon per Tab entry and hands taps back, while the root keeps the selection.
 */
package com.solnomex.thesis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solnomex.thesis.model.Stock
import com.solnomex.thesis.store.AppStore
import com.solnomex.thesis.ui.AppBackground
import com.solnomex.thesis.ui.MarketsView
import com.solnomex.thesis.ui.OnboardingView
import com.solnomex.thesis.ui.PortfolioView
import com.solnomex.thesis.ui.StockView
import com.solnomex.thesis.ui.Tab
import com.solnomex.thesis.ui.Theme
import com.solnomex.thesis.ui.ToastView
import com.solnomex.thesis.ui.WalletView
import com.solnomex.thesis.ui.card
import com.solnomex.thesis.ui.clickableNoRipple
import com.solnomex.thesis.ui.rememberHaptics
import kotlinx.coroutines.delay

/**
 * The root: onboarding until it finishes, then the tabs with a floating bottom bar, a stock's
 * screen in their place while one is open, and the store's toast on top.
 */
@Composable
fun PassVaultRoot(store: AppStore = viewModel()) {
    // createWallet sets the account before the backup step, so only onDone leaves onboarding;
    // removing the wallet brings it back.
    var onboarded by remember { mutableStateOf(store.hasWallet) }
    // Keyed on hasWallet, so this only runs when the wallet appears or disappears. A removed
    // wallet resets the flag, and the next wallet goes through every onboarding step again.
    LaunchedEffect(store.hasWallet) { if (!store.hasWallet) onboarded = false }
    var tab by remember { mutableStateOf(Tab.MARKETS) }
    var open by remember { mutableStateOf<Stock?>(null) }

    Box(Modifier.fillMaxSize()) {
        AppBackground()
        // Both checks are needed: during the backup step hasWallet is already true, but onboarded
        // is still false.
        if (!onboarded || !store.hasWallet) {
            // Finishing onboarding always lands on Markets, whatever tab was selected before.
            OnboardingView(store, onDone = { tab = Tab.MARKETS; onboarded = true })
        } else {
            // Copied to a local so the null check smart-casts; the delegated state property cannot
            // be smart-cast.
            val stock = open
            if (stock != null) {
                // The stock screen replaces the tabs and the bar alike; closing it returns to the
                // tab that was selected.
                StockView(store, stock, onClose = { open = null })
            } else {
                when (tab) {
                    Tab.MARKETS -> MarketsView(store, onOpen = { open = it })
                    Tab.PORTFOLIO -> PortfolioView(store, onOpen = { open = it })
                    Tab.WALLET -> WalletView(store)
                }
                // Placed after the tab content in the Box, so the bar draws over the screen's
                // bottom edge.
                BottomBar(tab, Modifier.align(Alignment.BottomCenter), onSelect = { tab = it })
            }
        }
        store.toast?.let { text ->
            // Each new message restarts the timer.
            LaunchedEffect(text) { delay(2_500); store.clearToast() }
            // The 84 dp bottom padding lifts the toast above the floating bar.
            ToastView(
                text,
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 84.dp, start = 24.dp, end = 24.dp),
                error = store.toastIsError,
            )
        }
    }
}

/** The floating bar of [Tab]s. */
@Composable
private fun BottomBar(selected: Tab, modifier: Modifier, onSelect: (Tab) -> Unit) {
    val haptics = rememberHaptics()
    Row(
        modifier
            .navigationBarsPadding()
            .padding(bottom = 14.dp)
            .card(radius = 30.dp)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Tabs appear in the enum's declaration order.
        Tab.entries.forEach { tab ->
            Box(
                Modifier.size(64.dp, 48.dp).clickableNoRipple { haptics.tap(); onSelect(tab) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    tab.icon,
                    contentDescription = tab.name.lowercase().replaceFirstChar { it.uppercase() },
                    modifier = Modifier.size(24.dp),
                    tint = if (tab == selected) Theme.brand else Theme.inkTertiary,
                )
            }
        }
    }
}

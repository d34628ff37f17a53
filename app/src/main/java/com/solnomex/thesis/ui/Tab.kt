/*
 * Lists the bottom-navigation destinations in declaration order: markets, portfolio and wallet.
 * Each carries the rounded Material icon shown for it.
 */
package com.solnomex.thesis.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.PieChart
import androidx.compose.material.icons.rounded.ShowChart
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom-navigation destinations. */
enum class Tab(val icon: ImageVector) {
    MARKETS(Icons.Rounded.ShowChart),
    PORTFOLIO(Icons.Rounded.PieChart),
    WALLET(Icons.Rounded.AccountBalanceWallet),
}

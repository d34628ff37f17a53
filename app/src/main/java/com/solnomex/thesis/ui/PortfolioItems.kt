/*
 * Defines two ready-made lazy-list item bodies for the portfolio screen: a card explaining how to
 * get a first position, and a spaced header for the session's trades. Each has the type
 * @Composable LazyItemScope.() -> Unit, so a LazyColumn's item call can take it directly as its
 * content. Both draw with the shared Theme colours and jakarta font.
 */
package com.solnomex.thesis.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card shown in the portfolio list when there are no positions.
internal val emptyPortfolioItem: @Composable LazyItemScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().card(22.dp).padding(20.dp)) {
        Text("Nothing held yet", color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta)
        Spacer(modifier = Modifier.height(6.dp))
        // A 20 sp line height on 14 sp text gives the wrapped explanation extra leading inside the
        // card's 20 dp padding.
        Text(
            "Fund the wallet with ETH on Robinhood Chain, then buy a ticker from Markets. Positions show up here the moment the trade confirms.",
            color = Theme.inkSecondary,
            fontSize = 14.sp,
            fontFamily = jakarta,
            lineHeight = 20.sp,
        )
    }
}

// Section header above this session's trades.
internal val sessionHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(10.dp))
    Eyebrow("This session")
    Spacer(modifier = Modifier.height(2.dp))
}

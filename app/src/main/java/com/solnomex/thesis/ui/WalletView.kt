/*
 * Renders the wallet screen for the account held in AppStore: ETH balance with its USD value, a
 * deposit card with QR code and copyable address, a send form, a handle editor, a recovery phrase
 * that can be revealed, and a wallet-removal button. Lasting state is read from the store. The
 * composables keep only local drafts in remembered state: the reveal flag, the handle text and the
 * send fields. Changes go back through store calls such as updateHandle, sendEth, show and
 * forgetWallet. SendCard checks its inputs on each recomposition and enables sending only when all
 * of them pass.
 */
package com.solnomex.thesis.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.thesis.core.EvmAccount
import com.solnomex.thesis.core.WalletManager
import com.solnomex.thesis.data.ThesisApi
import com.solnomex.thesis.model.Money
import com.solnomex.thesis.store.AppStore

@Composable
fun WalletView(store: AppStore) {
    // Nothing is drawn when the store has no account, so the whole screen depends on store.account
    // being set.
    val account = store.account ?: return
    val clipboard = LocalClipboardManager.current
    // The reveal flag lives only in this composition, so the phrase is hidden again whenever the
    // screen is recomposed from scratch.
    var revealed by remember { mutableStateOf(false) }
    // Seeded from store.handle once; remember has no key, so later changes to store.handle made
    // elsewhere do not replace the draft.
    var handleDraft by remember { mutableStateOf(store.handle) }

    // The system-bar and keyboard insets are applied before verticalScroll, so the scrolling area
    // stays clear of both; the gutter padding comes after the scroll and insets the content inside
    // it.
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = Theme.gutter),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(10.dp))
        Text("Wallet", color = Theme.ink, fontSize = 32.sp, fontWeight = FontWeight.Bold, fontFamily = jakarta)
        Spacer(Modifier.height(4.dp))
        InfoPill(text = "Robinhood Chain \u00b7 4663")
        Spacer(Modifier.height(20.dp))

        BigAmount(amount = Money.format(store.ethBalance, maxFraction = 6), unit = "ETH", amountSize = 44.sp)
        // The USD line converts the wei balance to a Double and multiplies it by store.ethUsd, for
        // example 0.5 ETH at 3000 gives 1500 passed to Money.usd.
        Text(Money.usd(Money.toDouble(store.ethBalance) * store.ethUsd),
            color = Theme.inkTertiary, fontSize = 14.sp, fontFamily = jakarta)
        Spacer(Modifier.height(22.dp))

        // Deposit
        Column(
            modifier = Modifier.fillMaxWidth().card(24.dp)
                .padding(18.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Eyebrow("Deposit ETH")
            Spacer(Modifier.height(12.dp))
            // The box takes 62% of the card width and aspectRatio(1f) makes it square; the white
            // background under the 12 dp padding gives the code a light margin on any theme.
            Box(
                modifier = Modifier.fillMaxWidth(fraction = 0.62f).aspectRatio(1f)
                    .align(Alignment.CenterHorizontally).background(Color.White, RoundedCornerShape(18.dp))
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                QrCode(account.address, modifier = Modifier.fillMaxSize())
            }
            Spacer(Modifier.height(14.dp))
            Text(account.address, modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Theme.inkSecondary, fontSize = 13.sp, fontFamily = jakarta)
            Spacer(Modifier.height(6.dp))
            Text(
                "Send only ETH on Robinhood Chain (4663) to this address. Anything sent on another network is lost.",
                color = Theme.inkTertiary, fontSize = 12.sp, fontFamily = jakarta, lineHeight = 17.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Puts the full address on the clipboard, then confirms through store.show.
            SecondaryButton(
                title = "Copy address", icon = Icons.Rounded.ContentCopy,
                onClick = { clipboard.setText(AnnotatedString(account.address)); store.show("Address copied.") },
            )
        }

        Spacer(Modifier.height(14.dp))

        // Send
        SendCard(store)

        Spacer(Modifier.height(14.dp))

        // Handle
        Column(
            modifier = Modifier.fillMaxWidth().card(24.dp)
                .padding(18.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Eyebrow("Your handle")
            Spacer(Modifier.height(4.dp))
            Text("The name every thesis you post is signed with.",
                color = Theme.inkTertiary, fontSize = 13.sp, fontFamily = jakarta)
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth().height(50.dp).card(25.dp)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("@", color = Theme.inkTertiary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = jakarta)
                // Each edit is lowercased, stripped to letters, digits and underscores, and cut to
                // ThesisApi.MAX_HANDLE characters, so "Bob.Smith!" becomes "bobsmith". The cleaned
                // draft is pushed to store.updateHandle on every keystroke, with no separate save
                // step. Char.isLetterOrDigit also accepts non-ASCII letters.
                BasicTextField(
                    value = handleDraft,
                    onValueChange = { new ->
                        handleDraft = new.lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(ThesisApi.MAX_HANDLE)
                        store.updateHandle(handleDraft)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Theme.ink, fontSize = 16.sp, fontFamily = jakarta),
                    cursorBrush = SolidColor(Theme.brand), singleLine = true,
                    decorationBox = { inner ->
                        if (handleDraft.isEmpty())
                            Text("yourname", color = Theme.inkTertiary, fontSize = 16.sp, fontFamily = jakarta)
                        inner()
                    },
                )
            }
        }

        Spacer(Modifier.height(14.dp))

        // Recovery
        Column(
            modifier = Modifier.fillMaxWidth().card(24.dp)
                .padding(18.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            Eyebrow("Recovery phrase")
            Spacer(Modifier.height(4.dp))
            // When revealed, the text shows WalletManager.mnemonic, or an empty string if it is
            // null.
            Text(
                if (revealed) WalletManager.mnemonic.orEmpty()
                else "Twelve words that are the whole wallet. Never show them to anyone.",
                color = if (revealed) Theme.ink else Theme.inkTertiary,
                fontSize = if (revealed) 15.sp else 13.sp,
                fontWeight = if (revealed) FontWeight.Medium else FontWeight.Normal,
                fontFamily = jakarta, lineHeight = 21.sp,
            )
            Spacer(Modifier.height(12.dp))
            SecondaryButton(
                title = if (revealed) "Hide" else "Reveal phrase", icon = Icons.Rounded.Visibility,
                onClick = { revealed = !revealed },
            )
        }

        Spacer(Modifier.height(14.dp))
        // A tap calls store.forgetWallet at once; the button is drawn in Theme.down.
        SecondaryButton(title = "Remove wallet from this phone", icon = Icons.Rounded.Logout,
            color = Theme.down, onClick = { store.forgetWallet() })
        // Leaves 130 dp of blank space after the last button at the end of the scroll.
        Spacer(Modifier.height(130.dp))
    }
}

/**
 * The send form holds the recipient and amount locally, checks them against store.ethBalance and
 * store.tradeBusy, and hands a valid transfer to store.sendEth.
 */
@Composable
private fun SendCard(store: AppStore) {
    var to by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Checked again on every recomposition, so the button and the text colour follow each
    // keystroke.
    val toValid = EvmAccount.isValidAddress(to)
    // Parsing is cached per amount string and repeats only when the text changes; a null result
    // means Money.toWei could not parse the input.
    val amountWei = remember(amount) { Money.toWei(amount) }
    // All conditions must hold: an amount of "0" gives zero wei and signum 0, an amount above the
    // balance fails the comparison, and any running trade disables the button.
    val canSend = toValid && amountWei != null && amountWei.signum() > 0 &&
        amountWei <= store.ethBalance && !store.tradeBusy

    Column(
        modifier = Modifier.fillMaxWidth().card(24.dp)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Eyebrow("Send ETH")
        Spacer(Modifier.height(12.dp))
        Box(
            modifier = Modifier.fillMaxWidth().height(48.dp).card(24.dp)
                .padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart,
        ) {
            // Input is trimmed on every change, so whitespace around a pasted address does not
            // fail the check; non-empty invalid text turns Theme.down.
            BasicTextField(
                value = to, onValueChange = { to = it.trim() }, modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = if (to.isEmpty() || toValid) Theme.ink else Theme.down,
                    fontSize = 14.sp, fontFamily = jakarta),
                cursorBrush = SolidColor(Theme.brand), singleLine = true,
                decorationBox = { inner ->
                    if (to.isEmpty()) Text("0x…", color = Theme.inkTertiary, fontSize = 14.sp, fontFamily = jakarta)
                    inner()
                },
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth().height(48.dp).card(24.dp)
                .padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only digits, dots and commas get through, but several separators can still be typed;
            // whether the result is a number is left to Money.toWei, which yields null otherwise.
            BasicTextField(
                value = amount, onValueChange = { amount = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                textStyle = TextStyle(color = Theme.ink, fontSize = 15.sp, fontFamily = jakarta),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                cursorBrush = SolidColor(Theme.brand), singleLine = true, modifier = Modifier.weight(1f),
                decorationBox = { inner ->
                    if (amount.isEmpty()) Text("0.0", color = Theme.inkTertiary, fontSize = 15.sp, fontFamily = jakarta)
                    inner()
                },
            )
            Text("ETH", color = Theme.inkTertiary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = jakarta)
        }
        Spacer(Modifier.height(14.dp))
        // While busy, the title shows store.tradeStage, or "Working" if that is blank. The null
        // check in onClick narrows amountWei for the call; canSend already requires it to be
        // non-null. The fields are cleared only when the callback reports success, so a failed
        // send keeps the inputs for another try.
        PrimaryButton(
            title = if (store.tradeBusy) store.tradeStage.ifBlank { "Working" } else "Send",
            enabled = canSend, loading = store.tradeBusy, onClick = {
                if (amountWei != null) store.sendEth(to, amountWei) { ok -> if (ok) { to = ""; amount = "" } }
            },
        )
    }
}

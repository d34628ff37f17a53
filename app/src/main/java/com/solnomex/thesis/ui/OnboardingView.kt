/*
 * Runs the first-launch flow as a small state machine: OnboardingView holds the current Step and
 * the generated phrase, and AnimatedContent swaps in one screen per step. Each screen receives
 * only callbacks, which either set the next step or call AppStore. Nearly all navigation and store
 * calls stay in OnboardingView; the one exception is the handle, which HandleStep saves itself.
 * Creating a wallet keeps the returned phrase and moves to Backup. Importing hands the raw text to
 * AppStore.importWallet and finishes only if that returns true. onDone runs only after the backup
 * box is ticked or an import succeeds.
 */
package com.solnomex.thesis.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.ShowChart
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solnomex.thesis.core.Bip39
import com.solnomex.thesis.data.ThesisApi
import com.solnomex.thesis.store.AppStore

/**
 * WALLET branches to BACKUP on create or IMPORT on restore; IMPORT is never followed by BACKUP,
 * because a successful import ends the flow.
 */
private enum class Step { WELCOME, HANDLE, WALLET, BACKUP, IMPORT }

/* ─────────────────────────────────────────────────────────────────────────────
 *  Onboarding.
 *
 *  Order: brand · handle · create-or-import wallet · key backup · go.
 * ───────────────────────────────────────────────────────────────────────────── */

@Composable
fun OnboardingView(store: AppStore, onDone: () -> Unit) {
    // The back arrow and every screen callback write this value, and AnimatedContent reads it;
    // remember keeps it across recompositions of this composable.
    var step by remember { mutableStateOf(Step.WELCOME) }
    // Stays empty until onCreate assigns the result of store.createWallet. That assignment comes
    // before the step change in the same callback, so Backup reads the new phrase on its first
    // composition. The import path never sets it.
    var phrase by remember { mutableStateOf("") }

    // imePadding shrinks the layout above the soft keyboard, so the handle and phrase fields and
    // their buttons stay reachable while typing.
    Box(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
        Column(Modifier.fillMaxSize()) {
            if (step != Step.WELCOME) {
                // Maps the step to a progress dot: HANDLE is 0, and WALLET and IMPORT share 1. The
                // else branch can only be BACKUP, since WELCOME is excluded by the if, so BACKUP
                // gives 2.
                val n = when (step) { Step.HANDLE -> 0; Step.WALLET, Step.IMPORT -> 1; else -> 2 }
                // The back arrow is hidden only on BACKUP, so once a wallet has been created the
                // flow cannot return to the wallet choice. That is why the else branch below
                // simply keeps the step unchanged.
                StepBar(step = n, showBack = step != Step.BACKUP, onBack = {
                    step = when (step) {
                        Step.HANDLE -> Step.WELCOME
                        Step.WALLET -> Step.HANDLE
                        Step.IMPORT -> Step.WALLET
                        else -> step
                    }
                })
            }
            // The enter and exit animations always run in the same direction, including when going
            // back. `it` is the full content width, so on a 400px-wide screen the new screen
            // starts 80px to the right and the old one leaves 80px to the left, both fading.
            AnimatedContent(
                targetState = step,
                transitionSpec = {
                    (slideInHorizontally { it / 5 } + fadeIn()) togetherWith
                        (slideOutHorizontally { -it / 5 } + fadeOut())
                },
                label = "onboarding",
            ) { s ->
                when (s) {
                    Step.WELCOME -> Welcome(onStart = { step = Step.HANDLE })
                    Step.HANDLE -> HandleStep(store, onNext = { step = Step.WALLET })
                    // createWallet returns the phrase string that Backup later splits into words;
                    // it is kept in `phrase` so Backup can show it.
                    Step.WALLET -> WalletStep(
                        onCreate = { phrase = store.createWallet(); step = Step.BACKUP },
                        onImport = { step = Step.IMPORT },
                    )
                    Step.BACKUP -> Backup(phrase, onDone = { store.show("You are all set."); onDone() })
                    // importWallet decides whether the phrase is accepted. On false the user stays
                    // on Import and sees an error message, with the typed text intact, because
                    // Import's own state is not reset.
                    Step.IMPORT -> Import(onImport = { words ->
                        if (store.importWallet(words)) { store.show("Wallet restored."); onDone() }
                        else store.show("That is not a valid recovery phrase.", error = true)
                    })
                }
            }
        }
    }
}

/**
 * Lays out a 38dp back button or an empty 38dp slot, a weighted spacer, three dots, another
 * weighted spacer and a trailing 38dp spacer. The matching 38dp blocks make both weighted spacers
 * equal, so the dots stay centred. Dot i is 22dp wide when it equals step and 12dp otherwise, and
 * brand-coloured when i <= step. For step 1 that gives a brand 12dp dot, a brand 22dp dot and a
 * line-coloured 12dp dot.
 */
@Composable
private fun StepBar(step: Int, showBack: Boolean, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Theme.gutter, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showBack) {
            CircleIconButton(Icons.Rounded.ArrowBack, size = 38.dp, onClick = onBack)
        } else {
            // Same size as the button, so the dots do not shift when the arrow disappears on
            // BACKUP.
            Spacer(Modifier.size(38.dp))
        }
        // These spacers share the free width, so the dots sit centred, and set a minimum row
        // height of 28dp.
        Spacer(Modifier.weight(1f).height(28.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            repeat(3) { i ->
                Box(
                    Modifier
                        .height(5.dp)
                        .width(if (i == step) 22.dp else 12.dp)
                        .clip(CircleShape)
                        .background(if (i <= step) Theme.brand else Theme.line),
                )
            }
        }
        Spacer(Modifier.weight(1f).height(28.dp))
        Spacer(Modifier.size(38.dp))
    }
}

/**
 * Static landing screen whose only output is onStart from the bottom button; the column scrolls so
 * that button stays reachable on short screens.
 */
@Composable
private fun Welcome(onStart: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Theme.gutter),
    ) {
        Spacer(Modifier.height(40.dp))
        Box(
            Modifier
                .size(60.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Theme.brand),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.ShowChart, null, Modifier.size(30.dp), tint = Color.White) }

        Spacer(Modifier.height(24.dp))
        Text(
            "Thesis",
            color = Theme.ink,
            fontFamily = jakarta,
            fontWeight = FontWeight.Bold,
            fontSize = 42.sp,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "Trade tokenized stocks with your own ETH, and say why.",
            color = Theme.inkSecondary,
            fontFamily = jakarta,
            fontSize = 17.sp,
            lineHeight = 24.sp,
        )

        Spacer(Modifier.height(30.dp))
        FeatureRow(
            Icons.Rounded.SwapHoriz,
            "18 real markets",
            "NVDA, TSLA, SPY and more, trading on-chain within a per cent of the exchange.",
        )
        Spacer(Modifier.height(10.dp))
        FeatureRow(
            Icons.Rounded.Forum,
            "Every position has an argument",
            "Post the thesis behind your trade under your @handle, where anyone can read it.",
        )
        Spacer(Modifier.height(10.dp))
        FeatureRow(
            Icons.Rounded.Lock,
            "Your keys, your money",
            "The wallet is made on this phone. No account, no custody, no deposits held by anyone.",
        )

        Spacer(Modifier.height(28.dp))
        PrimaryButton("Get started", onClick = onStart)
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Alignment.Top pins the icon tile to the title line when the body text wraps onto several lines.
 */
@Composable
private fun FeatureRow(icon: ImageVector, title: String, body: String) {
    Row(
        Modifier.fillMaxWidth().card().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(Theme.brandSoft),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(19.dp), tint = Theme.brand) }
        Column {
            Text(title, color = Theme.ink, fontFamily = jakarta, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Spacer(Modifier.height(3.dp))
            Text(body, color = Theme.inkSecondary, fontFamily = jakarta, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

@Composable
private fun HandleStep(store: AppStore, onNext: () -> Unit) {
    // Seeded from store.handle, so coming back from WALLET shows the handle saved earlier. Because
    // remember has no key, store.handle is read once each time this screen enters composition.
    var value by remember { mutableStateOf(store.handle) }
    // Recomputed on every keystroke from ThesisApi.isValidHandle. It drives the @ colour, the
    // check icon, the hint text and whether Continue is enabled.
    val valid = ThesisApi.isValidHandle(value)
    // True only for exactly one character; an empty field shows no warning.
    val tooShort = value.isNotEmpty() && value.length < 2

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Theme.gutter),
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Pick your handle", color = Theme.ink, fontFamily = jakarta, fontWeight = FontWeight.Bold, fontSize = 32.sp)
        Spacer(Modifier.height(10.dp))
        Text(
            "This is the name on every thesis you post. Two to fifteen characters: " +
                "letters, numbers and underscores.",
            color = Theme.inkSecondary, fontFamily = jakarta, fontSize = 15.sp, lineHeight = 21.sp,
        )

        Spacer(Modifier.height(26.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .height(62.dp)
                .sunken(16.dp)
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("@", color = if (valid) Theme.brand else Theme.inkTertiary,
                fontFamily = jakarta, fontWeight = FontWeight.Bold, fontSize = 24.sp)
            Spacer(Modifier.width(4.dp))
            // onValueChange lowercases the input, keeps only letters, digits and underscores, then
            // truncates to ThesisApi.MAX_HANDLE, so pasting "Zed_9 X!" stores "zed_9x".
            // isLetterOrDigit also keeps non-ASCII letters, so whether those pass rests on
            // isValidHandle. The placeholder is drawn under inner() only while the value is empty.
            BasicTextField(
                value = value,
                onValueChange = { v -> value = v.lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(ThesisApi.MAX_HANDLE) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, imeAction = ImeAction.Done),
                textStyle = TextStyle(color = Theme.ink, fontFamily = jakarta, fontWeight = FontWeight.SemiBold, fontSize = 24.sp),
                cursorBrush = SolidColor(Theme.brand),
                decorationBox = { inner ->
                    if (value.isEmpty()) Text("yourname", color = Theme.inkTertiary, fontFamily = jakarta, fontWeight = FontWeight.SemiBold, fontSize = 24.sp)
                    inner()
                },
            )
            if (valid) Icon(Icons.Rounded.Check, null, Modifier.size(22.dp), tint = Theme.up)
        }

        Spacer(Modifier.height(10.dp))
        Text(
            when {
                // tooShort is checked before valid so the warning wins for a one-character
                // value; the blank fallback keeps the line height so the layout does not jump.
                tooShort -> "A little longer than that."
                valid -> "Looks good."
                else -> " "
            },
            color = if (tooShort) Theme.down else Theme.up,
            fontFamily = jakarta, fontSize = 13.sp,
        )

        Spacer(Modifier.height(20.dp))
        Text(
            "Handles are not reserved — this is the name you post under, not an account on a server. " +
                "Anyone can pick the same one.",
            color = Theme.inkTertiary, fontFamily = jakarta, fontSize = 12.5.sp, lineHeight = 17.sp,
        )

        Spacer(Modifier.height(28.dp))
        // Enabled only while valid. The handle is written to the store before onNext, so it is
        // already saved if the user later comes back to this screen.
        PrimaryButton("Continue", enabled = valid, onClick = { store.updateHandle(value); onNext() })
        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Holds no state: it explains key custody and forwards the two button taps to the create and
 * import callbacks.
 */
@Composable
private fun WalletStep(onCreate: () -> Unit, onImport: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Theme.gutter),
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Your wallet", color = Theme.ink, fontFamily = jakarta, fontWeight = FontWeight.Bold, fontSize = 32.sp)
        Spacer(Modifier.height(10.dp))
        Text(
            "Trades are signed on this phone with a key only you hold. Make a new one, " +
                "or bring a wallet you already use.",
            color = Theme.inkSecondary, fontFamily = jakarta, fontSize = 15.sp, lineHeight = 21.sp,
        )

        Spacer(Modifier.height(24.dp))
        Column(Modifier.fillMaxWidth().card().padding(18.dp)) {
            Eyebrow("Good to know")
            Spacer(Modifier.height(10.dp))
            Bullet("The recovery phrase is generated here and stored in this phone's secure hardware.")
            Bullet("Nobody — including this app — can see it, freeze your funds or reverse a trade.")
            Bullet("Lose the phrase with no backup and the wallet is gone for good.")
        }

        Spacer(Modifier.height(28.dp))
        PrimaryButton("Create a new wallet", onClick = onCreate)
        Spacer(Modifier.height(10.dp))
        SecondaryButton("I have a recovery phrase", onClick = onImport)
        Spacer(Modifier.height(30.dp))
    }
}

@Composable
private fun Bullet(text: String) {
    Row(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Padding the 5dp dot 7dp from the top puts its centre at 9.5dp, about the middle of the
        // 19sp first line of text.
        Box(Modifier.padding(top = 7.dp).size(5.dp).clip(CircleShape).background(Theme.brand))
        Text(text, color = Theme.inkSecondary, fontFamily = jakarta, fontSize = 13.5.sp, lineHeight = 19.sp)
    }
}

@Composable
private fun Backup(phrase: String, onDone: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // Splits on single spaces and reruns only when phrase changes. A 12-word phrase gives 12
    // entries, but a double space would add an empty entry and shift every later word one chip
    // along.
    val words = remember(phrase) { phrase.split(" ") }
    // Set only by tapping the confirmation card, which toggles it; the Copy button leaves it
    // unchanged. It gates the Start trading button.
    var copied by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Theme.gutter),
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Write these down", color = Theme.ink, fontFamily = jakarta, fontWeight = FontWeight.Bold, fontSize = 32.sp)
        Spacer(Modifier.height(10.dp))
        Text(
            "These twelve words are the wallet. Anyone who has them can spend from it, " +
                "and if you lose them nobody can bring it back.",
            color = Theme.inkSecondary, fontFamily = jakarta, fontSize = 15.sp, lineHeight = 21.sp,
        )

        Spacer(Modifier.height(20.dp))
        Column(Modifier.fillMaxWidth().card().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Always a 4 × 3 grid: the chip index is row * 3 + col, so row 2, col 1 is index 7,
            // labelled 8. getOrElse shows an empty chip for a phrase under twelve words. Words
            // past the twelfth are not shown, though Copy still copies the whole phrase.
            for (row in 0 until 4) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (col in 0 until 3) {
                        val i = row * 3 + col
                        WordChip(i + 1, words.getOrElse(i) { "" }, Modifier.weight(1f))
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // Puts the full phrase string, not the split words, on the system clipboard.
        SecondaryButton(
            "Copy phrase",
            icon = Icons.Rounded.ContentCopy,
            onClick = { clipboard.setText(AnnotatedString(phrase)) },
        )

        Spacer(Modifier.height(16.dp))
        // Only let someone move on once they have confirmed it.
        Row(
            Modifier
                .fillMaxWidth()
                .card(fill = if (copied) Theme.brandSoft else Theme.surface)
                .clickableNoRipple { copied = !copied }
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(22.dp)
                    .clip(RoundedCornerShape(7.dp))
                    .background(if (copied) Theme.brand else Theme.surfaceSunken),
                contentAlignment = Alignment.Center,
            ) {
                if (copied) Icon(Icons.Rounded.Check, null, Modifier.size(14.dp), tint = Color.White)
            }
            Text(
                "I have written them down somewhere safe",
                color = Theme.ink, fontFamily = jakarta, fontWeight = FontWeight.Medium, fontSize = 14.sp,
            )
        }

        Spacer(Modifier.height(16.dp))
        // Enabled only while the confirmation card is ticked; unticking it disables the button
        // again.
        PrimaryButton("Start trading", enabled = copied, onClick = onDone)
        Spacer(Modifier.height(36.dp))
    }
}

/**
 * The number sits in a fixed 13dp column, so words line up whether the label has one or two
 * digits; maxLines = 1 keeps each chip one line tall.
 */
@Composable
private fun WordChip(index: Int, word: String, modifier: Modifier = Modifier) {
    Row(
        modifier
            .sunken(10.dp)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "$index",
            modifier = Modifier.width(13.dp),
            color = Theme.inkTertiary,
            fontFamily = jakarta, fontWeight = FontWeight.Bold, fontSize = 10.sp,
        )
        Text(word, color = Theme.ink, fontFamily = jakarta, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
private fun Import(onImport: (String) -> Unit) {
    var phrase by remember { mutableStateOf("") }
    // Runs Bip39.normalise, splits on spaces and drops empty pieces, so stray separators are not
    // counted as words; an empty field yields zero words.
    val words = remember(phrase) { Bip39.normalise(phrase).split(" ").filter { it.isNotEmpty() } }
    // This is only a count check: 12, 15, 18, 21 or 24 words enables the button, while 11 or 13
    // keeps it disabled. Whether the words form an accepted phrase is decided by
    // store.importWallet.
    val ok = words.size in setOf(12, 15, 18, 21, 24)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Theme.gutter),
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Enter your phrase", color = Theme.ink, fontFamily = jakarta, fontWeight = FontWeight.Bold, fontSize = 32.sp)
        Spacer(Modifier.height(10.dp))
        Text(
            "Twelve or twenty-four words, in order. Any wallet on the standard Ethereum path " +
                "lands on the same address here.",
            color = Theme.inkSecondary, fontFamily = jakarta, fontSize = 15.sp, lineHeight = 21.sp,
        )

        Spacer(Modifier.height(20.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(150.dp)
                .sunken(16.dp)
                .padding(16.dp),
        ) {
            BasicTextField(
                value = phrase, onValueChange = { phrase = it },
                modifier = Modifier.fillMaxSize(),
                textStyle = TextStyle(color = Theme.ink, fontFamily = jakarta, fontSize = 16.sp, lineHeight = 24.sp),
                cursorBrush = SolidColor(Theme.brand),
                decorationBox = { inner ->
                    if (phrase.isEmpty()) Text("abandon ability able …", color = Theme.inkTertiary, fontFamily = jakarta, fontSize = 16.sp)
                    inner()
                },
            )
        }

        Spacer(Modifier.height(10.dp))
        // Blank input, including input of only spaces, shows a single space instead of "0 words",
        // which keeps the line's height.
        Text(
            if (phrase.isBlank()) " " else "${words.size} words",
            color = Theme.inkTertiary, fontFamily = jakarta, fontSize = 13.sp,
        )

        Spacer(Modifier.height(28.dp))
        // Passes the raw text, not the normalised word list; that list is used here only for the
        // count.
        PrimaryButton("Import wallet", enabled = ok, onClick = { onImport(phrase) })
        Spacer(Modifier.height(30.dp))
    }
}

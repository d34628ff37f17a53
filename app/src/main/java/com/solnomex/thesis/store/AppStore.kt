/*
 * Holds the app-wide Compose state as a view model and runs its network work in viewModelScope,
 * moving blocking calls onto the IO dispatcher and writing results back on the main side. Prices
 * come first from the repo's cache and then from refresh, which always chains into refreshBalances
 * so holdings are valued against the newest quotes. Trades and ETH sends share the tradeBusy flag
 * and tradeStage text, so only one runs at a time. Results and errors reach the user through show,
 * which sets the toast fields the UI reads.
 */
package com.solnomex.thesis.store

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solnomex.thesis.core.Chain
import com.solnomex.thesis.core.EvmAccount
import com.solnomex.thesis.core.Rpc
import com.solnomex.thesis.core.WalletManager
import com.solnomex.thesis.data.MarketRepo
import com.solnomex.thesis.data.ThesisApi
import com.solnomex.thesis.data.Trader
import com.solnomex.thesis.model.Money
import com.solnomex.thesis.model.Position
import com.solnomex.thesis.model.Quote
import com.solnomex.thesis.model.Stock
import com.solnomex.thesis.model.ThesisPost
import com.solnomex.thesis.model.TradeRecord
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** State the whole app reads from. */
class AppStore(app: Application) : AndroidViewModel(app) {

    /**
     * The same Rpc instance backs the repo and the trader, and trade also uses it directly to wait
     * for receipts.
     */
    internal val rpc = Rpc(Chain.RPC_URL)
    internal val repo = MarketRepo(app, rpc)
    internal val trader = Trader(rpc, repo)

    // Wallet.
    var account by mutableStateOf(WalletManager.account); private set
    var handle by mutableStateOf(WalletManager.handle ?: ""); private set
    val hasWallet get() = account != null
    /**
     * Unlike hasWallet, this also needs a handle that ThesisApi accepts, the same check postThesis
     * makes before posting.
     */
    val isSignedUp get() = account != null && ThesisApi.isValidHandle(handle)

    // Chain state.
    var ethBalance by mutableStateOf(BigInteger.ZERO); private set
    /**
     * Derived from the ETH balance by trader.maxSpendable on each balance refresh, and zeroed by
     * forgetWallet and forgetSpendable.
     */
    var spendable by mutableStateOf(BigInteger.ZERO); private set
    var quotes by mutableStateOf<List<Quote>>(emptyList()); private set
    var ethUsd by mutableStateOf(0.0); private set
    var loading by mutableStateOf(false); private set
    /**
     * Set true when the first frame comes from cache, then replaced by the snapshot's own flag
     * once a refresh returns quotes.
     */
    var stale by mutableStateOf(false); private set
    var search by mutableStateOf("")
    var positions by mutableStateOf<List<Position>>(emptyList()); private set
    /**
     * Newest first, since each broadcast trade is prepended, and kept only in memory.
     */
    var trades by mutableStateOf<List<TradeRecord>>(emptyList()); internal set

    // Stock Talk for the stock currently open.
    var thesisPosts by mutableStateOf<List<ThesisPost>>(emptyList()); internal set
    var thesisLoading by mutableStateOf(false); private set
    private var thesisJob: Job? = null

    // Transaction UX.
    var tradeBusy by mutableStateOf(false); internal set
    var tradeStage by mutableStateOf(""); internal set  // "Buying …", "Approving …", "Waiting for the block", "Sending"
    var toast by mutableStateOf<String?>(null)
    var toastIsError by mutableStateOf(false)

    /**
     * The search is trimmed and lowercased, then matched against symbol or name, so " ap " keeps
     * any stock whose symbol or name contains "ap". A blank search returns the full list.
     */
    val visibleQuotes: List<Quote>
        get() {
            val q = search.trim().lowercase()
            if (q.isEmpty()) return quotes
            return quotes.filter {
                it.stock.symbol.lowercase().contains(q) || it.stock.name.lowercase().contains(q)
            }
        }

    /**
     * The ETH balance counts at ethUsd, so while ethUsd is still 0.0 it adds nothing to the total.
     */
    val portfolioUsd: Double
        get() = positions.sumOf { it.valueUsd } + Money.toDouble(ethBalance) * ethUsd

    init {
        repo.cached()?.let {                   // First frame paints from last known prices.
            quotes = it.quotes; ethUsd = it.ethUsd; stale = true
        }
        refresh()
    }

    // ---- Wallet ----
    fun createWallet(): String { account = WalletManager.create(); refreshBalances(); return WalletManager.mnemonic!! }
    fun importWallet(phrase: String): Boolean {
        // A phrase WalletManager rejects leaves the current account untouched and reports false.
        val a = WalletManager.import(phrase) ?: return false
        account = a; refreshBalances(); return true
    }
    fun updateHandle(value: String) {
        // Keeps only lowercase letters, digits and underscores, capped at 15 characters; for
        // example "Bert Ram!" becomes "solnomex".
        val cleaned = value.lowercase().filter { it.isLetterOrDigit() || it == '_' }.take(ThesisApi.MAX_HANDLE)
        WalletManager.handle = cleaned; handle = cleaned
    }
    fun forgetWallet() {
        // Only wallet-derived values are reset. The trade log and the handle state stay as they
        // were.
        WalletManager.forget(); account = null; positions = emptyList(); ethBalance = BigInteger.ZERO; spendable = BigInteger.ZERO
    }

    // ---- Refresh ----
    fun refresh() {
        // A call made while a refresh is running is dropped, not queued.
        if (loading) return
        loading = true
        viewModelScope.launch {
            // Any failure from the repo becomes null, so the coroutine never throws here.
            val snap = withContext(Dispatchers.IO) { runCatching { repo.refresh() }.getOrNull() }
            // A failed or empty snapshot keeps the previous quotes, price and stale flag on
            // screen.
            if (snap != null && snap.quotes.isNotEmpty()) {
                quotes = snap.quotes; ethUsd = snap.ethUsd; stale = snap.stale
            }
            loading = false
            // Runs even when the price refresh failed, so balances still update.
            refreshBalances()
        }
    }

    fun refreshBalances() {
        val addr = account?.address ?: return
        // Quotes are read once before launching, so positions are valued against one consistent
        // list even if a refresh lands meanwhile.
        val qs = quotes
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val eth = repo.ethBalance(addr)
                    val held = repo.positions(addr, qs.associate { it.stock.symbol to it.ethPerShare }, ethUsd)
                    Triple(eth, held, trader.maxSpendable(eth))
                }.getOrNull()
            } ?: return@launch
            ethBalance = result.first; positions = result.second; spendable = result.third
        }
    }

    // ---- Stock Talk ----
    fun loadThesis(symbol: String) {
        thesisLoading = true; thesisPosts = emptyList()
        // A load still running for the previous stock is cancelled, so its posts never land here.
        thesisJob?.cancel()
        thesisJob = viewModelScope.launch {
            thesisPosts = withContext(Dispatchers.IO) { ThesisApi.load(symbol) }
            thesisLoading = false
        }
    }

    fun postThesis(symbol: String, text: String, onDone: (Boolean) -> Unit) {
        val who = handle
        // An invalid handle fails at once with a toast, and no network call is made.
        if (!ThesisApi.isValidHandle(who)) { show("Pick a handle first, in Settings.", true); onDone(false); return }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { runCatching { ThesisApi.post(symbol, who, text) } }
                .onSuccess { thesisPosts = listOf(it) + thesisPosts; show("Thesis posted."); onDone(true) }
                .onFailure { show(it.message ?: "Could not post that.", true); onDone(false) }
        }
    }

    // ---- Trading ----
    suspend fun quote(stock: Stock, amount: BigInteger, buying: Boolean): BigInteger = withContext(Dispatchers.IO) {
        // Errors come back as zero, so a failed quote looks the same as a zero-output quote to the
        // caller.
        runCatching { if (buying) repo.quoteBuy(stock, amount) else repo.quoteSell(stock, amount) }
            .getOrDefault(BigInteger.ZERO)
    }

    suspend fun sharesOf(stock: Stock): BigInteger = withContext(Dispatchers.IO) {
        val addr = account?.address ?: return@withContext BigInteger.ZERO
        runCatching { repo.sharesOf(addr, stock) }.getOrDefault(BigInteger.ZERO)
    }

    /** Buy spends ETH, sell spends shares. The hash lands in the log the moment it's broadcast,
     *  then resolves as the receipt comes back. */
    fun trade(stock: Stock, amount: BigInteger, buying: Boolean, slippageBps: Int, onDone: (Boolean) -> Unit) {
        // With no wallet, or with a trade or send already running, the call returns without
        // calling onDone.
        val account = account ?: return
        if (tradeBusy) return
        // The flag is set before launching, so a second tap in the same frame is already rejected.
        tradeBusy = true
        tradeStage = (if (buying) "Buying " else "Selling ") + stock.symbol
        viewModelScope.launch {
            // A failure before broadcast clears the busy state, shows the error and reports false,
            // and nothing is added to the log.
            val sent = withContext(Dispatchers.IO) {
                runCatching {
                    if (buying) trader.buy(account, stock, amount, slippageBps)
                    else trader.sell(account, stock, amount, slippageBps) { tradeStage = "Approving ${stock.symbol}" }
                }
            }.getOrElse { tradeBusy = false; tradeStage = ""; show(it.message ?: "That trade did not go through.", true); onDone(false); return@launch }

            // Broadcast is the committed gesture — record it before we know the outcome.
            trades = listOf(TradeRecord(
                hash = sent.hash,
                symbol = stock.symbol,
                buying = buying,
                ethWei = if (buying) amount else sent.amountOut,
                shares = if (buying) sent.amountOut else amount,
                at = System.currentTimeMillis(),
            )) + trades
            // By here the trade is in the log with its default status, and the buy or sell amount
            // fills the side the trader's amountOut does not.
            tradeStage = "Waiting for the block"

            // A missing receipt, an RPC error or any status other than "0x1" all count as a failed
            // trade.
            val ok = withContext(Dispatchers.IO) {
                runCatching { rpc.awaitReceipt(sent.hash) }.getOrNull()
            }?.optString("status") == "0x1"
            // Only the record with this hash changes, so other entries keep their status.
            trades = trades.map { if (it.hash == sent.hash) it.copy(status =
                if (ok) TradeRecord.Status.CONFIRMED else TradeRecord.Status.FAILED) else it }
            tradeBusy = false; tradeStage = ""
            // Buys report shares received to four decimals, sells report ETH received to six.
            if (ok) show((if (buying) "Bought" else "Sold") + " " +
                (if (buying) "${Money.format(sent.amountOut, maxFraction = 4)} ${stock.symbol}"
                 else "${Money.format(sent.amountOut, maxFraction = 6)} ETH"))
            else show("The trade did not confirm.", true)
            refresh()          // balances and prices both just moved
            // onDone fires while the launched refresh may still be running.
            onDone(ok)
        }
    }

    /** Clears the spendable balance until the next balance refresh. */
    fun forgetSpendable() { spendable = BigInteger.ZERO }

    fun sendEth(to: String, amount: BigInteger, onDone: (Boolean) -> Unit) {
        val account = account ?: return
        // As in trade, a send does not start while a trade or send is running.
        if (tradeBusy) return
        tradeBusy = true; tradeStage = "Sending"
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { trader.sendEth(account, to, amount) }
            }
            tradeBusy = false; tradeStage = ""
            // A send does not wait for a receipt, so success here means the trader call returned.
            // Only balances are refreshed, not prices.
            result.onSuccess { show("Sent ${Money.format(amount, maxFraction = 6)} ETH"); refreshBalances(); onDone(true) }
                .onFailure { show(it.message ?: "That transfer failed.", true); onDone(false) }
        }
    }

    fun show(message: String, error: Boolean = false) { toast = message; toastIsError = error }
    /**
     * toastIsError is left as it was, and the next show sets it again.
     */
    fun clearToast() { toast = null }
}

package com.solnomex.thesis.data

import android.content.Context
import com.solnomex.thesis.core.Abi
import com.solnomex.thesis.core.Chain
import com.solnomex.thesis.core.Erc20
import com.solnomex.thesis.core.Multicall
import com.solnomex.thesis.core.Rpc
import com.solnomex.thesis.core.UniswapV3
import com.solnomex.thesis.model.Position
import com.solnomex.thesis.model.Quote
import com.solnomex.thesis.model.Stock
import com.solnomex.thesis.model.Universe
import java.io.File
import java.math.BigInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * The market surface. TWO sources:
 *
 *   REAL price (USD/share + day change + a history for the sparkline) -> Yahoo
 *   ON CHAIN   (ETH/share from the pools + balances) -> RPC
 *
 * and both are blended into USD for display.
 */
class MarketRepo(
    context: Context,
    private val rpc: Rpc = Rpc(Chain.RPC_URL),
) {
    data class Feed(
        val quotes: List<Quote>,
        val ethUsd: Double,
        val stale: Boolean,
    )

    private val cacheFile = File(context.filesDir, "markets.json")

    /** The pool for each stock. Pools are deployed per (token, fee), so this is
     *  discovered once from the factory and then remembered. */
    private val poolCache = HashMap<String, String>()

    fun pools(): Map<String, String> {
        val missing = Universe.stocks.filter { poolCache[it.symbol] == null }
        if (missing.isNotEmpty()) {
            val calls = missing.map {
                Multicall.Call(
                    Chain.FACTORY,
                    UniswapV3.getPoolCall(it.address, it.fee),
                )
            }
            val results = Multicall.run(rpc, calls)
            // Results come back in call order, so index i of the results belongs to missing[i]; a
            // short result list just leaves the later stocks undiscovered for the next call.
            missing.forEachIndexed { i, stock ->
                val r = results.getOrNull(i)
                if (r != null && r.success) {
                    val pool = Abi.addressAt(r.data, 0)
                    // A zero address means no pool is deployed at that fee;
                    // such a stock stays absent from the map.
                    if (pool != Abi.ZERO_ADDRESS) {
                        poolCache[stock.symbol] = pool
                    }
                }
            }
        }
        /**
         * A copy is handed out so callers never see the cache change under them on a later
         * discovery.
         */
        return poolCache.toMap()
    }

    /** Every stock's price in ETH per whole share, read from its Uniswap pool
     *  over `slot0` (the pool's on-chain spot price). One multicall round-trip
     *  for the whole universe. Stocks with no pool are simply omitted. */
    fun onChainPrices(): Map<String, BigInteger> {
        val pools = pools()
        val scored = Universe.stocks.mapNotNull { s -> pools[s.symbol]?.let { s.symbol to it } }
        if (scored.isEmpty()) return emptyMap()

        val calls = scored.map { (_, pool) -> Multicall.Call(pool, UniswapV3.slot0Call()) }
        val results = Multicall.run(rpc, calls)

        val out = HashMap<String, BigInteger>()
        scored.forEachIndexed { i, (symbol, _) ->
            val r = results.getOrNull(i) ?: return@forEachIndexed
            // A slot0 result shorter than one 32-byte word cannot hold the sqrt price, so it is
            // skipped rather than read past its end.
            if (!r.success || r.data.size < 32) return@forEachIndexed
            val stock = Universe.bySymbol(symbol) ?: return@forEachIndexed
            // Only a positive price is kept, so a zero or negative result leaves the symbol out
            // just like a failed call does.
            val price = UniswapV3.ethPerShareFromSqrtPrice(Abi.wordAt(r.data, 0), stock.address)
            if (price.signum() > 0) out[symbol] = price
        }
        return out
    }

    /** ETH in -> shares out, asked of the quoter; the amount out is the first word. */
    fun quoteBuy(stock: Stock, ethIn: BigInteger): BigInteger {
        val data = UniswapV3.quoteCall(Chain.WETH, stock.address, ethIn, stock.fee)
        return Abi.wordAt(rpc.ethCall(Chain.QUOTER, data), 0)
    }

    /** Shares in -> ETH out, asked of the quoter; the amount out is the first word. */
    fun quoteSell(stock: Stock, sharesIn: BigInteger): BigInteger {
        val data = UniswapV3.quoteCall(stock.address, Chain.WETH, sharesIn, stock.fee)
        return Abi.wordAt(rpc.ethCall(Chain.QUOTER, data), 0)
    }

    fun ethBalance(address: String): BigInteger = rpc.balance(address)

    /** Which of the known stocks this wallet holds, from balanceOf. */
    fun positions(address: String, prices: Map<String, BigInteger>, ethUsd: Double): List<Position> {
        val calls = Universe.stocks.map { Multicall.Call(it.address, Erc20.balanceOfCall(address)) }
        val results = Multicall.run(rpc, calls)
        return Universe.stocks.mapIndexedNotNull { i, stock ->
            val shares = results.getOrNull(i)?.word() ?: BigInteger.ZERO
            if (shares.signum() <= 0) null
            else Position(stock, shares, prices[stock.symbol] ?: BigInteger.ZERO, ethUsd)
        }.sortedByDescending { it.valueUsd }
    }

    fun sharesOf(address: String, stock: Stock): BigInteger =
        Abi.wordAt(rpc.ethCall(stock.address, Erc20.balanceOfCall(address)), 0)

    fun allowance(owner: String, stock: Stock): BigInteger =
        Abi.wordAt(
            rpc.ethCall(stock.address, Erc20.allowanceCall(owner, Chain.SWAP_ROUTER)),
            0,
        )

    /**
     * Everything, from both places at once. One may fail while the other does
     * not, so each is taken separately and a dead source degrades the screen
     * instead of blanking it.
     */
    fun refresh(): Feed {
        val ethUsd = Yahoo.ethUsd()
        val onChain = runCatching { onChainPrices() }.getOrDefault(emptyMap())

        // Nothing current and no way to price what exists: hand back the last
        // good feed, clearly marked stale.
        if (onChain.isEmpty() && ethUsd <= 0.0) cached()?.let { return it.copy(stale = true) }

        val quotes = Universe.stocks.mapNotNull { stock ->
            val eth = onChain[stock.symbol] ?: return@mapNotNull null
            val snap = Yahoo.snapshot(stock.symbol)
            Quote(
                stock = stock,
                ethPerShare = eth,
                realPrice = snap?.price ?: 0.0,
                realPreviousClose = snap?.previousClose ?: 0.0,
                ethUsd = ethUsd,
                history = snap?.closes ?: emptyList(),
            )
        }

        // If no stock made it through, the cache is preferred; with no cache an empty stale feed
        // still carries whatever ETH/USD was read.
        if (quotes.isEmpty()) return cached()?.copy(stale = true) ?: Feed(emptyList(), ethUsd, true)

        // Keep it as the last good state to fall back to.
        val feed = Feed(quotes, ethUsd, stale = false)
        // Only a feed with at least one quote is saved, so the cache never holds an empty list.
        save(feed)
        return feed
    }

    private fun save(feed: Feed) {
        // A failed write is swallowed; the fresh feed is still returned and the previous file, if
        // any, stays as the fallback.
        runCatching {
            val arr = JSONArray()
            feed.quotes.forEach { q ->
                arr.put(
                    JSONObject()
                        .put("symbol", q.stock.symbol)
                        .put("ethPerShare", q.ethPerShare.toString())
                        .put("realPrice", q.realPrice)
                        .put("realPreviousClose", q.realPreviousClose)
                        .put("history", JSONArray(q.history)),
                )
            }
            // The "at" timestamp is written for the record but cached() never reads it.
            val root = JSONObject().put("ethUsd", feed.ethUsd).put("at", System.currentTimeMillis()).put("quotes", arr)
            cacheFile.writeText(root.toString())
        }
    }

    fun cached(): Feed? {
        return runCatching {
            // This return leaves cached() directly with null, not only the runCatching block.
            if (!cacheFile.exists()) return null
            val root = JSONObject(cacheFile.readText())
            val ethUsd = root.optDouble("ethUsd", 0.0)
            val arr = root.getJSONArray("quotes")
            val quotes = (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                // Symbols no longer in the universe are dropped, so a stale file cannot bring back
                // removed stocks.
                val stock = Universe.bySymbol(o.getString("symbol")) ?: return@mapNotNull null
                val hist = o.optJSONArray("history")
                Quote(
                    stock = stock,
                    ethPerShare = BigInteger(o.getString("ethPerShare")),
                    realPrice = o.optDouble("realPrice", 0.0),
                    realPreviousClose = o.optDouble("realPreviousClose", 0.0),
                    ethUsd = ethUsd,
                    history = (0 until (hist?.length() ?: 0)).map { hist!!.getDouble(it) },
                    stale = true,
                )
            }
            // Any parse failure, including a bad ethPerShare string, turns the whole read into
            // null rather than a partial feed.
            if (quotes.isEmpty()) null else Feed(quotes, ethUsd, stale = true)
        }.getOrNull()
    }
}

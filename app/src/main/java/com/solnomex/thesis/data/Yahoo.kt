package com.solnomex.thesis.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The exchange price feed: Yahoo Finance's chart endpoint, one month of daily bars per symbol.
 * Failures read as 0.0 or null, so a dead feed only takes the exchange prices off the screen.
 */
object Yahoo {

    /** A setting (JVM system property `thesis.yahoo`) so a run can point at another feed. */
    private val BASE = System.getProperty("thesis.yahoo", "https://query1.finance.yahoo.com")

    /** The latest price, the previous day's close and the month of daily closes, oldest first. */
    data class Snapshot(val price: Double, val previousClose: Double, val closes: List<Double>)

    /** ETH in USD, or 0.0 when it cannot be read. */
    fun ethUsd(): Double = snapshot("ETH-USD")?.price ?: 0.0

    /**
     * Any failure yields null: network errors, an HTTP error status (inputStream throws on it) or
     * a missing JSON field.
     */
    fun snapshot(symbol: String): Snapshot? = runCatching {
        val url = "$BASE/v8/finance/chart/${URLEncoder.encode(symbol, "UTF-8")}?range=1mo&interval=1d"
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 20_000
            setRequestProperty("accept", "application/json")
            setRequestProperty("user-agent", "Mozilla/5.0")
        }
        val text = try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
        // Only the first chart result is read.
        val result = JSONObject(text).getJSONObject("chart").getJSONArray("result").getJSONObject(0)
        val meta = result.getJSONObject("meta")
        val raw = result.getJSONObject("indicators").getJSONArray("quote").getJSONObject(0).getJSONArray("close")
        // Days without a trade come back as null closes.
        val closes = (0 until raw.length()).filterNot { raw.isNull(it) }.map { raw.getDouble(it) }
        // With no market price in meta, the last close is used, or 0.0 when there are no closes.
        val price = meta.optDouble("regularMarketPrice", closes.lastOrNull() ?: 0.0)
        // The last bar is today's, so the one before it is the previous close.
        val previousClose = meta.optDouble("previousClose", closes.getOrNull(closes.size - 2) ?: 0.0)
        // For example, closes [10, 11, 12] with no previousClose in meta give a previous close of
        // 11, and a single close gives 0.0.
        Snapshot(price, previousClose, closes)
    }.getOrNull()
}

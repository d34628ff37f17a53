/*
 * Reads and writes a stock's posts on a remote board over HTTP with JSON, filing each under a
 * namespace built from the lowercased symbol. Both load and post go through request, which sends
 * an optional JSON body and turns non-JSON or non-2xx replies into IOException. load catches any
 * failure and returns an empty list, while post lets failures reach the caller.
 */
package com.solnomex.thesis.data

import com.solnomex.thesis.model.ThesisPost
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The Thesis board. Posts for a stock live under one namespace ("stock-<symbol>").
 */
object ThesisApi {

    // A setting (JVM system property `thesis.board`), so a run can point at another board.
    private val BASE = System.getProperty("thesis.board", "https://thesis-board.example/api/comments")

    // Limits on handle and post length.
    const val MAX_HANDLE = 15
    const val MAX_TEXT = 600

    /**
     * Lowercasing means "AAPL" and "aapl" share one key, "stock-aapl".
     */
    private fun key(symbol: String) = "stock-${symbol.lowercase()}"

    /** Newest first. Never throws — a dead board reads as an empty one. */
    fun load(symbol: String): List<ThesisPost> = try {
        // The key goes URL-encoded in the coin parameter; a reply without a comments array reads
        // as no posts.
        val body = request("GET", "$BASE?coin=${URLEncoder.encode(key(symbol), "UTF-8")}", null)
        val array = body.optJSONArray("comments") ?: return emptyList()
        buildList {
            for (i in 0 until array.length()) {
                // Entries that are not objects are skipped, and an entry without an id takes its
                // array index as a string.
                val o = array.optJSONObject(i) ?: continue
                add(ThesisPost(
                    id = o.optString("id", i.toString()),
                    symbol = symbol,
                    handle = o.optString("name"),
                    text = o.optString("text"),
                    at = o.optLong("at"),
                ))
            }
        }.sortedByDescending { it.at }
    } catch (e: Exception) {
        emptyList()
    }

    /** Posts under a chosen handle. */
    fun post(symbol: String, handle: String, text: String): ThesisPost {
        val payload = JSONObject()
            .put("coin", key(symbol))
            .put("name", handle)
            .put("text", text)
        // A 2xx reply without a comment object still counts as a rejection.
        val comment = request("POST", BASE, payload.toString())
            .optJSONObject("comment")
            ?: throw IOException("The board did not accept that.")
        return ThesisPost(
            id = comment.optString("id"),
            symbol = symbol,
            handle = comment.optString("name"),
            text = comment.optString("text"),
            at = comment.optLong("at"),
        )
    }

    private val HANDLE = Regex("^[a-z0-9_]{2,$MAX_HANDLE}$")
    /**
     * Matching after lowercasing lets uppercase pass, so "Ab_1" is valid; length must run from 2
     * to MAX_HANDLE characters.
     */
    fun isValidHandle(handle: String) = HANDLE.matches(handle.lowercase())

    private fun request(method: String, url: String, body: String?): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 25_000
            setRequestProperty("accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("content-type", "application/json")
            }
        }
        try {
            if (body != null) conn.outputStream.use { it.write(body.toByteArray()) }
            val status = conn.responseCode
            val ok = status in 200..299
            // When errorStream is null the text is empty, so the check below reports the bare
            // status.
            val text = (if (ok) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A response that is not JSON is reported by its status code.
            if (!text.startsWith("{")) throw IOException("HTTP $status")
            val parsed = JSONObject(text)
            // A JSON error reply is reported by its error field, or by the status when that field
            // is absent.
            if (!ok) throw IOException(parsed.optString("error", "HTTP $status"))
            return parsed
        } finally {
            // Runs on every path, including after an IOException is thrown.
            conn.disconnect()
        }
    }
}

/*
 * Sends Ethereum JSON-RPC requests over HTTP POST and turns the replies into values for reads, gas
 * estimation, raw transaction submission, multi-call simulation and receipt polling. Every public
 * method builds its params and goes through call. call wraps the request in a JSON-RPC 2.0
 * envelope, hands it to post, and retries transport failures and rate limits with growing sleeps,
 * while other node errors surface at once as RpcException. Callers cast the untyped result of call
 * to what each method expects and convert hex strings through Hex. Besides the endpoint URL, the
 * only state is an atomic request-id counter, and every call blocks the caller, sleeps included.
 */
package com.solnomex.thesis.core

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal Ethereum JSON-RPC client over the `eth_` namespace. Calls are retried
 * with backoff on transient failures and rate limits.
 */
class Rpc(private val url: String) {
    /**
     * Each call takes one id for its request body, and all retries of that call resend the same
     * id; the atomic counter keeps ids distinct when calls run on several threads.
     */
    private val ids = AtomicInteger(1)

    /**
     * code holds the node's JSON-RPC error code, or RATE_LIMITED when post saw HTTP 429; call uses
     * it to choose between retrying and rethrowing.
     */
    class RpcException(val code: Int, message: String) : IOException(message)

    /** One step of a simulation: who calls what, with what value. */
    class SimCall(val from: String, val to: String, val data: ByteArray, val value: BigInteger = BigInteger.ZERO)

    /**
     * success is true only when the node reported status 0x1, data is the decoded return data
     * (empty when absent), and error is the node's error message or null when no error object came
     * back.
     */
    class SimResult(val success: Boolean, val data: ByteArray, val error: String?) {
        fun word(index: Int = 0): BigInteger = Abi.wordAt(data, index)
    }

    /**
     * Returns the raw result, which may be a String, JSONObject, JSONArray or null when the node
     * sent JSON null. A rate-limit error, an HTTP 429 or any other exception such as a timeout or
     * unparsable body is kept in last and retried. Any other node error is thrown at once.
     */
    fun call(method: String, params: JSONArray): Any? {
        val body = JSONObject().put("jsonrpc", "2.0").put("id", ids.getAndIncrement())
            .put("method", method).put("params", params)
        var last: Exception? = null
        repeat(RETRIES) { attempt ->
            if (attempt > 0) Thread.sleep(BACKOFF_MS * attempt)
            try {
                val json = post(body.toString())
                if (json.has("error")) {
                    val err = json.getJSONObject("error")
                    val code = err.optInt("code", 0)
                    val msg = err.optString("message", "Node rejected the call")
                    // A code of RATE_LIMITED or a message mentioning limit in any case counts as a
                    // rate limit. Anything else thrown here lands in the RpcException catch below
                    // and, not carrying RATE_LIMITED, is rethrown without further attempts.
                    if (code != RATE_LIMITED && !msg.contains("limit", true))
                        throw RpcException(code, msg)
                    // Rate-limit errors are remembered and retried
                    last = RpcException(code, msg)
                    return@repeat
                }
                return if (json.isNull("result")) null else json.get("result")
            } catch (e: RpcException) {
                if (e.code != RATE_LIMITED) throw e
                last = e
            } catch (e: Exception) {
                last = e
            }
        }
        // Every failed attempt sets last, so the fallback message only satisfies the type.
        throw last ?: IOException("$method failed")
    }

    /**
     * Opens a fresh connection per request and always disconnects it. A non-2xx reply is still
     * parsed when its body is a JSON object, so a node error sent with an HTTP error status
     * reaches the error handling in call.
     */
    private fun post(payload: String): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 15_000; readTimeout = 30_000
            setRequestProperty("content-type", "application/json")
            setRequestProperty("user-agent", "Thesis/1.0")
        }
        try {
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            // errorStream can be null; the safe calls below turn that into empty text, which then
            // fails the check for an opening brace.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (conn.responseCode == 429)
                throw RpcException(RATE_LIMITED, "Rate limited")
            // Keeps HTML or plain-text error pages away from the JSON parser, quoting at most 120
            // characters of them.
            if (!text.startsWith("{")) throw IOException("HTTP ${conn.responseCode}: ${text.take(120)}")
            return JSONObject(text)
        } finally { conn.disconnect() }
    }

    // ----- reads ---------------------------------------------------------------

    fun blockNumber(): BigInteger = Hex.toBigInteger(call("eth_blockNumber", JSONArray()) as String)

    fun chainId(): Long = Hex.toBigInteger(call("eth_chainId", JSONArray()) as String).toLong()

    fun balance(address: String): BigInteger =
        Hex.toBigInteger(call("eth_getBalance", JSONArray().put(address).put("latest")) as String)

    /**
     * pending counts transactions not yet mined, so the value is the next nonce to use even while
     * earlier sends are unconfirmed.
     */
    fun nonce(address: String): BigInteger =
        Hex.toBigInteger(call("eth_getTransactionCount", JSONArray().put(address).put("pending")) as String)

    fun gasPrice(): BigInteger = Hex.toBigInteger(call("eth_gasPrice", JSONArray()) as String)

    /**
     * A zero or null value is left out rather than sent as 0x0; a null or non-string result
     * decodes from 0x, giving an empty array.
     */
    fun ethCall(to: String, data: ByteArray, from: String? = null, value: BigInteger? = null): ByteArray {
        val tx = JSONObject().put("to", to).put("data", Hex.prefixed(data))
        from?.let { tx.put("from", it) }
        value?.let { if (it.signum() > 0) tx.put("value", Hex.quantity(it)) }
        val out = call("eth_call", JSONArray().put(tx).put("latest")) as? String
        return Hex.decode(out ?: "0x")
    }

    /**
     * Unlike ethCall, value is always sent, even when zero.
     */
    fun estimateGas(from: String, to: String, data: ByteArray, value: BigInteger): BigInteger {
        val tx = JSONObject().put("from", from).put("to", to).put("data", Hex.prefixed(data))
            .put("value", Hex.quantity(value))
        return Hex.toBigInteger(call("eth_estimateGas", JSONArray().put(tx)) as String)
    }

    fun sendRawTransaction(raw: ByteArray): String =
        call("eth_sendRawTransaction", JSONArray().put(Hex.prefixed(raw))) as String

    // ----- simulation -----------------------------------------------------------

    /**
     * Runs [calls] back-to-back in one simulated block via `eth_simulateV1` and returns
     * each step's result. [balanceOverrides] sets account balances for the simulation.
     */
    fun simulate(
        calls: List<SimCall>,
        balanceOverrides: Map<String, BigInteger>,
    ): List<SimResult> {
        // Zero-value steps leave out value, as in ethCall.
        val callMsgs = JSONArray()
        for (c in calls) callMsgs.put(JSONObject().put("from", c.from).put("to", c.to)
            .put("data", Hex.prefixed(c.data))
            .also { if (c.value.signum() > 0) it.put("value", Hex.quantity(c.value)) })

        val overrides = JSONObject()
        for ((addr, bal) in balanceOverrides)
            overrides.put(addr, JSONObject().put("balance", Hex.quantity(bal)))

        val block = JSONObject().put("calls", callMsgs).put("stateOverrides", overrides)
        val opts = JSONObject().put("blockStateCalls", JSONArray().put(block)).put("validation", false)

        // Any non-array result yields an empty list rather than an error.
        val result = call("eth_simulateV1", JSONArray().put(opts).put("latest")) as? JSONArray
            ?: return emptyList()
        val out = ArrayList<SimResult>()
        // Results of all returned blocks are flattened in order. With the single block sent here,
        // the list index matches the index in calls when the node returns one entry per call; a
        // block without a calls array adds nothing.
        for (i in 0 until result.length()) {
            val blk = result.getJSONObject(i)
            val rcs = blk.optJSONArray("calls") ?: continue
            for (j in 0 until rcs.length()) {
                val r = rcs.getJSONObject(j)
                out.add(SimResult(
                    success = r.optString("status") == "0x1",
                    data = Hex.decode(r.optString("returnData", "0x")),
                    error = r.optJSONObject("error")?.optString("message"),
                ))
            }
        }
        return out
    }

    // ----- receipts -------------------------------------------------------------

    fun receipt(hash: String): JSONObject? =
        call("eth_getTransactionReceipt", JSONArray().put(hash)) as? JSONObject

    /**
     * Returns null on timeout. The deadline is checked only between polls, and each receipt call
     * can itself retry for over ten seconds, so the whole wait can run past timeoutMs.
     */
    fun awaitReceipt(hash: String, timeoutMs: Long = 90_000): JSONObject? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Errors while polling are swallowed; a missing receipt and a failed request both just
            // mean wait and try again. An interrupt is passed on, so a cancelled wait ends.
            runCatching { receipt(hash) }.onFailure { if (it is InterruptedException) throw it }
                .getOrNull()?.let { return it }
            // With the default 90 s timeout and instant replies this allows at most 75 polls.
            Thread.sleep(1_200)
        }
        return null
    }

    private companion object {
        const val RETRIES = 6
        /**
         * post also assigns this code to HTTP 429 replies, so both reach the retry path in call.
         */
        const val RATE_LIMITED = -32005
        const val BACKOFF_MS = 700L
    }
}

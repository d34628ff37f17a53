/*
 * Serves each JSON-RPC POST on a free loopback port, records its method, and replies with the
 * status and body that the test's lambda returns. The server starts during construction, so url is
 * usable at once.
 */
package com.solnomex.thesis

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/** A scripted JSON-RPC endpoint on 127.0.0.1: [answer] gives each call's HTTP status and body. */
class FakeNode(private val answer: (method: String, params: JSONArray) -> Pair<Int, String>) : AutoCloseable {
    val methods = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val method = request.getString("method")
            // Locked because the handler runs on the server's own thread, while tests read methods
            // from theirs.
            synchronized(methods) { methods += method }
            val (status, body) = answer(method, request.getJSONArray("params"))
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        // value and message go into the JSON unescaped, and id is always 1 whatever the request
        // sent.
        fun result(value: String) = 200 to """{"jsonrpc":"2.0","id":1,"result":"$value"}"""
        fun error(code: Int, message: String) = 200 to """{"jsonrpc":"2.0","id":1,"error":{"code":$code,"message":"$message"}}"""
    }
}

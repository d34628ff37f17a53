/*
 * Checks Rpc's retry rule against FakeNode, counting requests through its methods list. HTTP 429
 * and a limit message are retried, while a revert with the same -32000 code fails on the first
 * request. A -32005 error repeated every time ends after six requests with that error.
 */
package com.solnomex.thesis

import com.solnomex.thesis.core.Chain
import com.solnomex.thesis.core.Rpc
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RpcTest {
    @Test fun retriesRateLimitsThenAnswers() {
        var calls = 0
        FakeNode { _, _ ->
            calls++
            when (calls) {
                1 -> 429 to "Too Many Requests"
                2 -> FakeNode.error(-32000, "daily request limit reached")
                else -> FakeNode.result("0x2a")
            }
        }.use { node ->
            assertEquals(BigInteger.valueOf(42), Rpc(node.url).balance("0x9858EfFD232B4033E47d90003D41EC34EcaEda94"))
            // Two retried failures plus the answer, 0x2a being 42.
            assertEquals(3, node.methods.size)
        }
    }

    @Test fun nodeErrorsAreFinalAtOnce() {
        FakeNode { _, _ -> FakeNode.error(-32000, "execution reverted: STF") }.use { node ->
            val e = assertThrows(Rpc.RpcException::class.java) { Rpc(node.url).ethCall(Chain.QUOTER, ByteArray(4)) }
            assertEquals(-32000, e.code)
            assertEquals("execution reverted: STF", e.message)
            assertEquals(1, node.methods.size)
        }
    }

    @Test fun endlessRateLimitEndsWithTheNodesError() {
        FakeNode { _, _ -> FakeNode.error(-32005, "rate limited") }.use { node ->
            val e = assertThrows(Rpc.RpcException::class.java) { Rpc(node.url).gasPrice() }
            assertEquals(-32005, e.code)
            // Six requests, after which the node's own code surfaces rather than a generic
            // failure.
            assertEquals(6, node.methods.size)
        }
    }
}

/*
 * Checks Trader.sendEth against FakeNode. Chain error text is turned into user messages, and a
 * transfer the wallet cannot pay is refused after three reads, with nothing further sent to the
 * node.
 */
package com.solnomex.thesis

import com.solnomex.thesis.core.EvmAccount
import com.solnomex.thesis.core.Rpc
import com.solnomex.thesis.data.Trader
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TraderTest {
    private val account = EvmAccount.fromMnemonic(AppDriver.ABANDON)
    private val to = "0x70997970C51812dc3A010C7d01b50e0d17dc79C8"
    private val eth = BigInteger.TEN.pow(18)

    /**
     * Every call fails with code 3 and the given message; the helper returns the TradeError text.
     */
    private fun rejected(message: String): String =
        FakeNode { _, _ -> FakeNode.error(3, message) }.use { node ->
            assertThrows(Trader.TradeError::class.java) { Trader(Rpc(node.url)).sendEth(account, to, eth) }.message!!
        }

    @Test fun chainErrorsAreTranslated() {
        assertEquals("The price moved past your slippage limit. Raise it or try a smaller size.",
            rejected("execution reverted: Too little received"))
        assertEquals("The token transfer was refused — check the approval and your balance.", rejected("execution reverted: STF"))
        assertEquals("Not enough ETH to cover this trade and its gas.", rejected("insufficient funds for gas * price + value"))
        assertEquals("That pool is not accepting trades right now.", rejected("execution reverted: LOK"))
        // An unknown reason passes through with the execution reverted prefix removed.
        assertEquals("Something else", rejected("execution reverted: Something else"))
    }

    @Test fun refusesWhatTheWalletCannotPay() {
        // 21,000 gas * 1.3 at twice 1 gwei, plus 1 ETH, against a balance of 0.5 ETH.
        FakeNode { method, _ ->
            when (method) {
                "eth_estimateGas" -> FakeNode.result("0x5208")
                "eth_gasPrice" -> FakeNode.result("0x3b9aca00")
                "eth_getBalance" -> FakeNode.result("0x6f05b59d3b20000")
                else -> FakeNode.error(-32601, "unexpected $method")
            }
        }.use { node ->
            val e = assertThrows(Trader.TradeError::class.java) { Trader(Rpc(node.url)).sendEth(account, to, eth) }
            // 21,000 × 1.3 = 27,300 gas at 2 gwei is 0.0000546 ETH; plus 1 ETH that makes
            // 1.0000546, shown cut to 1.000054.
            assertEquals("Not enough ETH. This needs about 1.000054 ETH including gas, and the wallet holds 0.5.", e.message)
            // Any other method would get an error, so the refusal comes after exactly these reads
            // and before anything is sent.
            assertEquals(listOf("eth_estimateGas", "eth_gasPrice", "eth_getBalance"), node.methods)
        }
    }
}

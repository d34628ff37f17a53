/*
 * Checks the byte encoders the chain code relies on against expected outputs: RLP strings, numbers
 * and lists, ABI words and bytes, Multicall3 call encoding and result decoding, and Uniswap V3
 * router and quoter calldata. It also checks the conversion of a pool's square-root price into ETH
 * per share for either token order. Longer outputs are compared through their Keccak digests.
 */
package com.solnomex.thesis

import com.solnomex.thesis.core.Abi
import com.solnomex.thesis.core.Chain
import com.solnomex.thesis.core.Hex
import com.solnomex.thesis.core.Keccak
import com.solnomex.thesis.core.Multicall
import com.solnomex.thesis.core.Rlp
import com.solnomex.thesis.core.UniswapV3
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** RLP, ABI, Multicall3 and Uniswap V3 calldata, checked against the Ethereum reference encodings. */
class EncodingTest {
    private fun hex(bytes: ByteArray) = Hex.encode(bytes)
    private val nvda = "0xd0601CE157Db5bdC3162BbaC2a2C8aF5320D9EEC"

    @Test fun rlp() {
        // A short string gets one prefix byte of 0x80 plus its length, so "dog" is 0x83 followed
        // by its three bytes.
        assertEquals("83646f67", hex(Rlp.string("dog".toByteArray())))
        assertEquals("80", hex(Rlp.string(ByteArray(0))))
        assertEquals("0f", hex(Rlp.number(15)))
        // Zero encodes as the empty string, 0x80, not as a 0x00 byte.
        assertEquals("80", hex(Rlp.number(0)))
        // 1024 is the two bytes 04 00, so it gets the prefix 0x82.
        assertEquals("820400", hex(Rlp.number(1024)))
        assertEquals("c88363617483646f67", hex(Rlp.list(listOf(Rlp.string("cat".toByteArray()), Rlp.string("dog".toByteArray())))))
        val long = ByteArray(56) { 'a'.code.toByte() }
        // At 56 bytes the length no longer fits in the prefix. The prefix 0xb8 says one length
        // byte follows, and 0x38 is 56.
        assertEquals("b838" + hex(long), hex(Rlp.string(long)))
        // The same rule applies to a list payload of 56 bytes, with 0xf8 in place of 0xb8.
        assertEquals("f838" + hex(long), hex(Rlp.list(listOf(long))))
    }

    @Test fun abi() {
        assertEquals("a9059cbb", hex(Abi.selector("transfer(address,uint256)")))
        assertEquals("c5d2460186f7233c927e7db2dcc703c0e500b653ca82273b7bfad8045d85a470", hex(Keccak.digest(ByteArray(0))))
        // Numbers are left-padded to a 32-byte word.
        assertEquals("00".repeat(31) + "ff", hex(Abi.word(255L)))
        // The largest 256-bit value fills all 32 bytes.
        assertEquals("ff".repeat(32), hex(Abi.word(BigInteger.TWO.pow(256) - BigInteger.ONE)))
        // Dynamic bytes are a length word followed by the data right-padded to 32 bytes.
        assertEquals("00".repeat(31) + "03" + "616263" + "00".repeat(29), hex(Abi.bytes("abc".toByteArray())))
        assertEquals(nvda.lowercase(), Abi.addressAt(Abi.address(nvda), 0))
        // A string return is an offset word pointing 32 bytes in, followed by the length-prefixed
        // bytes.
        val string = Abi.word(32L) + Abi.bytes("NVDA".toByteArray())
        assertEquals("NVDA", Abi.stringAt(string))
        // Reading a word past the end of short data yields zero rather than throwing.
        assertEquals(BigInteger.ZERO, Abi.wordAt(ByteArray(10), 0))
    }

    @Test fun multicallMatchesAggregate3() {
        val calls = listOf(
            Multicall.Call(nvda, Hex.decode("0x70a08231000000000000000000000000f39fd6e51aad88f6f4ce6ab8827279cfffb92266")),
            Multicall.Call("0xcA11bde05977b3631167028862bE2a173976CA11", ByteArray(0)),
        )
        // keccak of the same call encoded by ethers' Interface.encodeFunctionData.
        assertEquals("7e877dae53e4547c503bf4722ac9ead9e6604ef1e17096b776039b4a246422e3", hex(Keccak.digest(Multicall.encode(calls))))

        // (bool,bytes)[] of [(true, uint 42), (false, 0x08c379a0)], as the contract returns it.
        val results = Multicall.decode(Hex.decode(
            "0000000000000000000000000000000000000000000000000000000000000020" +
                "0000000000000000000000000000000000000000000000000000000000000002" +
                "0000000000000000000000000000000000000000000000000000000000000040" +
                "00000000000000000000000000000000000000000000000000000000000000c0" +
                "0000000000000000000000000000000000000000000000000000000000000001" +
                "0000000000000000000000000000000000000000000000000000000000000040" +
                "0000000000000000000000000000000000000000000000000000000000000020" +
                "000000000000000000000000000000000000000000000000000000000000002a" +
                "0000000000000000000000000000000000000000000000000000000000000000" +
                "0000000000000000000000000000000000000000000000000000000000000040" +
                "0000000000000000000000000000000000000000000000000000000000000004" +
                "08c379a000000000000000000000000000000000000000000000000000000000",
        ))
        // Each result keeps its success flag and raw data separately.
        assertEquals(2, results.size)
        assertTrue(results[0].success)
        assertEquals(BigInteger.valueOf(42), results[0].word())
        assertFalse(results[1].success)
        assertEquals("08c379a0", hex(results[1].data))
        // A failed call's four data bytes are too short for a word, so word() reads zero.
        assertEquals(BigInteger.ZERO, results[1].word())
    }

    @Test fun routerCalldata() {
        // Only the four-byte selector is compared, so the argument values do not matter.
        assertEquals("04e45aaf", hex(UniswapV3.buyCall(nvda, 500, nvda, BigInteger.ONE, BigInteger.ONE).copyOf(4)))
        assertEquals("c6a5026a", hex(UniswapV3.quoteCall(Chain.WETH, nvda, BigInteger.ONE, 500).copyOf(4)))
        val sell = UniswapV3.sellCall(
            nvda, 500, "0x9858EfFD232B4033E47d90003D41EC34EcaEda94",
            BigInteger.TEN.pow(18), BigInteger.valueOf(5).multiply(BigInteger.TEN.pow(16)), 1_700_000_000L,
        )
        // keccak of multicall(deadline, [exactInputSingle to the router, unwrapWETH9]) from ethers.
        assertEquals("25641f5ddaaaa58d3653a5936f08d2fe175479b461ca7e79cbbd8bad73b9aab4", hex(Keccak.digest(sell)))
        // An argument of 100 takes 1% off, so 10,000 becomes 9,900.
        assertEquals(BigInteger.valueOf(9_900), UniswapV3.withSlippage(BigInteger.valueOf(10_000), 100))
    }

    @Test fun poolPriceInBothTokenOrders() {
        val jnj = "0x03dFbBe0Ac4E7bCDafD08eD41A400326B77D8C80"
        // Uniswap V3 orders a pool's tokens by address, so these two stocks put WETH on opposite
        // sides.
        assertTrue(UniswapV3.wethIsToken0(nvda))
        assertFalse(UniswapV3.wethIsToken0(jnj))
        // sqrtPriceX96 = 2 * 2^96: token1 is worth a quarter of token0.
        val sqrt = BigInteger.TWO.pow(97)
        val wei = BigInteger.TEN.pow(18)
        // WETH is token0: 4 shares per WETH, so a share is 0.25 ETH.
        assertEquals(wei.divide(BigInteger.valueOf(4)), UniswapV3.ethPerShareFromSqrtPrice(sqrt, nvda))
        // WETH is token1: 4 WETH per share.
        assertEquals(wei.multiply(BigInteger.valueOf(4)), UniswapV3.ethPerShareFromSqrtPrice(sqrt, jnj))
        // A zero square-root price gives zero rather than failing.
        assertEquals(BigInteger.ZERO, UniswapV3.ethPerShareFromSqrtPrice(BigInteger.ZERO, nvda))
    }
}

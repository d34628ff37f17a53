/*
 * Pins the wallet's cryptography to fixed expected values. The checks cover BIP-39 phrase and seed
 * derivation and rejection of bad phrases, the standard-path key and EIP-55 address of the abandon
 * phrase, low-S recoverable signatures, and one signed type-2 transaction. It runs under
 * Robolectric so the BIP-39 word list loads the way the app loads it.
 */
package com.solnomex.thesis

import com.solnomex.thesis.core.Bip32
import com.solnomex.thesis.core.Bip39
import com.solnomex.thesis.core.EvmAccount
import com.solnomex.thesis.core.Hex
import com.solnomex.thesis.core.Keccak
import com.solnomex.thesis.core.Transaction
import java.math.BigInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BIP-39 and BIP-32 test vectors, EIP-55, and signing; the word list as ThesisApp loads it. */
@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private val abandon = AppDriver.ABANDON

    @Test fun bip39Vectors() {
        // Sixteen zero bytes are 128 bits of entropy plus a 4-bit checksum, which makes 132 bits
        // or twelve 11-bit words.
        assertEquals(abandon, Bip39.fromEntropy(ByteArray(16)))
        assertEquals(
            "legal winner thank year wave sausage worth useful legal winner thank yellow",
            Bip39.fromEntropy(ByteArray(16) { 0x7f }),
        )
        // Thirty-two bytes are 256 bits plus an 8-bit checksum, which makes 264 bits or
        // twenty-four words.
        assertEquals(
            "zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo zoo vote",
            Bip39.fromEntropy(ByteArray(32) { -1 }),
        )
        // The padded and capitalised phrase shows that entropyOf trims spaces and ignores case.
        assertArrayEquals(ByteArray(16) { 0x7f }, Bip39.entropyOf("  Legal winner thank year wave sausage worth useful legal winner thank yellow "))
        assertEquals(
            "c55257c360c07c72029aebc1b53c05ed0362ada38ead3e3e9efa3708e53495531f09a6987599d18264c1e1c92f2cf141630c7a3c4ab7c81b2f001698e7463b04",
            Hex.encode(Bip39.seed(abandon, "TREZOR")),
        )
        // A generated phrase has twelve words, so it carries 128 bits of entropy, and it must pass
        // its own checksum.
        assertEquals(12, Bip39.generate().split(" ").size)
        assertTrue(Bip39.isValid(Bip39.generate()))
    }

    @Test fun bip39Rejects() {
        // Every word is valid here, but the last word carries the checksum, so changing it must
        // fail.
        assertFalse(Bip39.isValid(abandon.replace("about", "abandon")))   // checksum
        assertFalse(Bip39.isValid(abandon.replace("about", "aboutt")))    // not a word
        assertFalse(Bip39.isValid(abandon.substringAfter(" ")))           // 11 words
        // An empty phrase yields null rather than throwing.
        assertNull(Bip39.entropyOf(""))
    }

    @Test fun standardPathAddressAndChecksum() {
        val account = EvmAccount.fromMnemonic(abandon)
        assertEquals("1ab1d5cbdf1c880a1b51eacfa0f3d173ec9ecd4690390f52c000d0349159e644", Hex.encode(account.privateKey))
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", account.address)
        // The short form keeps "0x" plus four hex digits, an ellipsis, and the last four digits.
        assertEquals("0x9858…da94", account.shortAddress)
        // EIP-55's own examples.
        assertEquals("0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed", EvmAccount.checksum("0x5aaeb6053f3e94c9b9a09f33669435e7ef1beaed"))
        // EIP-55 casing comes out the same from an all-upper-case input as from an all-lower-case
        // one.
        assertEquals("0xfB6916095ca1df60bB79Ce92cE3Ea74c37c5d359", EvmAccount.checksum("0xFB6916095CA1DF60BB79CE92CE3EA74C37C5D359"))
        assertTrue(EvmAccount.isValidAddress("0x5aaeb6053f3e94c9b9a09f33669435e7ef1beaed"))
        assertFalse(EvmAccount.isValidAddress("5aaeb6053f3e94c9b9a09f33669435e7ef1beaed"))
        // Lacks the "0x" prefix in the first case and two hex digits in the second, since an
        // address needs exactly 40.
        assertFalse(EvmAccount.isValidAddress("0x5aaeb6053f3e94c9b9a09f33669435e7ef1bea"))
    }

    @Test fun signsRecoverablyWithLowS() {
        val account = EvmAccount.fromMnemonic(abandon)
        // Half the curve order: a low-S signature keeps s at or below it.
        val halfN = Bip32.N.shiftRight(1)
        repeat(8) { i ->
            val hash = Keccak.digest("message $i".toByteArray())
            val sig = account.sign(hash)
            assertTrue(sig.s <= halfN)
            assertTrue(sig.v == 0 || sig.v == 1)
            // Recovering with r, s and v must give back the signer's public key, which shows that
            // v is the correct recovery id.
            assertArrayEquals(account.publicKey, EvmAccount.recover(hash, sig.r, sig.s, sig.v))
        }
        // The same type-2 transfer signed by ethers.
        val tx = Transaction(
            chainId = 4663, nonce = BigInteger.valueOf(7), maxPriorityFeePerGas = BigInteger.ZERO,
            maxFeePerGas = BigInteger.valueOf(2_000_000_000), gasLimit = BigInteger.valueOf(21_000),
            to = "0x70997970C51812dc3A010C7d01b50e0d17dc79C8", value = BigInteger.valueOf(500_000_000_000_000_000), data = ByteArray(0),
        )
        // The value is 5 × 10^17 wei (0.5 ETH), and 21,000 is the gas limit of a plain transfer.
        // The leading 02 byte marks a type-2 envelope.
        assertEquals(
            "02f870821237078084773594008252089470997970c51812dc3a010c7d01b50e0d17dc79c88806f05b59d3b2000080c001a098bb05dab066e3a71a67d80d800077d4a68c93ce7343314731c00fe3225173c3a0585a1206c779cc927c540941f5664ff5c7ee343dc98141ff3eed98d28e2a815a",
            Hex.encode(account.signTransaction(tx)),
        )
    }
}

package com.solnomex.thesis.core

import java.math.BigInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.asn1.x9.X9ECParameters

/**
 * BIP-32 hierarchical deterministic key derivation for the secp256k1 curve,
 * used to derive the Ethereum account key from the BIP-39 seed at the
 * standard path  m/44'/60'/0'/0/0.
 *
 * The math is implemented directly against the BouncyCastle curve parameters.
 */
object Bip32 {

    private val CURVE: X9ECParameters = SECNamedCurves.getByName("secp256k1")

    val N: BigInteger = CURVE.n          // curve order

    /** Standard Ethereum path: purpose' / coin_type' / account' / change / index. */
    const val ETH_PATH = "m/44'/60'/0'/0/0"

    private const val HARDENED = 0x80000000L

    fun master(seed: ByteArray): Node {
        // The fixed key string is the BIP-32 master key constant; left half is the key, right half
        // the chain code.
        val hmac = hmac("Bitcoin seed".toByteArray(), seed)
        return Node(hmac.copyOfRange(0, 32), hmac.copyOfRange(32, 64))
    }

    /** Derive the 32-byte private key at [path] from a BIP-39 [seed]. */
    fun derive(seed: ByteArray, path: String = ETH_PATH): ByteArray {
        var node = master(seed)
        path.removePrefix("m")
            .split("/")
            .filter { it.isNotBlank() }
            .forEach { segment ->
                val hardened = segment.endsWith("'") || segment.endsWith("h")
                // Both "'" and "h" mark hardened segments, e.g. "44'" becomes 44 + 2^31.
                val index = segment.trimEnd('\'', 'h').toLong()
                val componentIndex = if (hardened) index + HARDENED else index
                node = child(node, componentIndex)
            }
        return node.key
    }

    private fun child(parent: Node, index: Long): Node {
        // Hardened indices are 2^31 and above, matching HARDENED added in derive.
        val data = if (index >= HARDENED) {
            // Hardened: 0x00 || parent private key || ser32(index)
            byteArrayOf(0) + parent.key + ser32(index)
        } else {
            // Normal: parent compressed public key || ser32(index)
            compressedPublicKey(parent.key) + ser32(index)
        }

        val hmac = hmac(parent.chainCode, data)
        val left = BigInteger(1, hmac.copyOfRange(0, 32))
        // Per BIP-32 an IL of at least N makes the index invalid; this throws instead of moving to
        // the next index.
        require(left < N) { "Derived key out of range" }

        // Child key is (IL + parent key) mod N; a zero result is likewise invalid.
        val childKey = left.add(BigInteger(1, parent.key)).mod(N)
        require(childKey.signum() != 0) { "Derived key is zero" }

        return Node(pad32(childKey), hmac.copyOfRange(32, 64))
    }

    /** Compressed (33-byte) SEC public key for a 32-byte private key. */
    fun compressedPublicKey(privateKey: ByteArray): ByteArray =
        CURVE.g.multiply(BigInteger(1, privateKey)).normalize().getEncoded(true)

    /** Uncompressed public key without the 0x04 prefix (64 bytes) — for Keccak addressing. */
    fun uncompressedPublicKey(privateKey: ByteArray): ByteArray =
        CURVE.g.multiply(BigInteger(1, privateKey)).normalize().getEncoded(false)
            .copyOfRange(1, 65)

    fun pad32(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        // Drops a leading sign byte; values below N always fit in 32 bytes.
        val stripped = if (raw.size > 32) raw.copyOfRange(raw.size - 32, raw.size) else raw
        val out = ByteArray(32)
        System.arraycopy(stripped, 0, out, 32 - stripped.size, stripped.size)
        return out
    }

    /**
     * Big-endian 4-byte index; the Long keeps hardened values above Int range positive.
     */
    private fun ser32(index: Long): ByteArray = byteArrayOf(
        (index shr 24).toByte(), (index shr 16).toByte(),
        (index shr 8).toByte(), index.toByte(),
    )

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA512")
        mac.init(SecretKeySpec(key, "HmacSHA512"))
        return mac.doFinal(data)
    }

    class Node(val key: ByteArray, val chainCode: ByteArray)
}

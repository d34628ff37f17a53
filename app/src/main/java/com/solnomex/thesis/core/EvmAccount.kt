package com.solnomex.thesis.core

import java.math.BigInteger
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.math.ec.ECAlgorithms

/**
 * An EVM account: a secp256k1 key pair, its EIP-55 checksummed address, and signing of
 * EIP-1559 (type-2) transactions.
 *
 * v is the recovery id 0/1, not the legacy 27/28. s is kept low, so one signature has exactly
 * one representation.
 */
class EvmAccount(
    val privateKey: ByteArray,
) {
    /** Uncompressed public key without the 0x04 prefix — the 64 bytes the address is the hash of. */
    val publicKey: ByteArray = Bip32.uncompressedPublicKey(privateKey)

    /**
     * The address is the last 20 bytes of the 32-byte Keccak-256 of the 64-byte public key, then
     * EIP-55 cased.
     */
    val address: String = checksum(Hex.encode(Keccak.digest(publicKey).copyOfRange(12, 32)))

    /** `0x1234…cdef` — the handle the app shows instead of the full 42 characters. */
    val shortAddress: String get() = shorten(address)

    /** An ECDSA signature over a secp256k1 hash, kept as components; v is the recovery id. */
    class Signature(
        val r: BigInteger,
        val s: BigInteger,
        val v: Int,
    )

    /**
     * Sign a type-2 (EIP-1559) transaction.
     */
    fun signTransaction(tx: Transaction): ByteArray {
        // EIP-1559 fixes this field order. Reordering changes the preimage, and so the hash and
        // the recovered sender.
        val unsigned =
            listOf(
                Rlp.number(tx.chainId),
                Rlp.number(tx.nonce),
                Rlp.number(tx.maxPriorityFeePerGas),
                Rlp.number(tx.maxFeePerGas),
                Rlp.number(tx.gasLimit),
                Rlp.address(tx.to),
                Rlp.number(tx.value),
                Rlp.string(tx.data),
                Rlp.list(listOf()), // access list: empty
            )

        // The hash being signed covers the type byte and the unsigned fields: 0x02 ‖ rlp(fields).
        val preimage = byteArrayOf(TYPE_1559) + Rlp.list(unsigned)
        val signature = sign(Keccak.digest(preimage))

        // The signed form appends yParity, r and s, in that order, after the unsigned fields.
        val signed =
            unsigned + listOf(
                Rlp.number(signature.v.toLong()),
                Rlp.number(signature.r),
                Rlp.number(signature.s),
            )
        // What goes in the `data` field of eth_sendRawTransaction: 0x02 ‖ rlp(signed fields).
        return byteArrayOf(TYPE_1559) + Rlp.list(signed)
    }

    /**
     * Deterministic ECDSA (RFC 6979, HMAC-SHA256), low-s, with the recovery id found by
     * recovering the public key from the signature.
     */
    fun sign(hash32: ByteArray): Signature {
        // RFC 6979 derives k from the key and hash, so the same key and hash always give the same
        // (r, s).
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(BigInteger(1, privateKey), DOMAIN))

        val components = signer.generateSignature(hash32)
        val r = components[0]
        val s = components[1].let { if (it > HALF_N) Bip32.N - it else it }
        // Low-s: a high s is replaced by n - s, so the signature has a single canonical form.
        val recovery = recoveryId(hash32, r, s) ?: error("No recovery id for this signature")
        return Signature(r, s, recovery)
    }

    /**
     * Only ids 0 and 1 are tried, so r is used directly as R's x-coordinate. If neither recovers
     * this account's key, sign() throws.
     */
    private fun recoveryId(
        hash32: ByteArray,
        r: BigInteger,
        s: BigInteger,
    ): Int? =
        (0..1).firstNotNullOfOrNull { recId ->
            recover(hash32, r, s, recId)?.takeIf { it.contentEquals(publicKey) }?.let { recId }
        }

    companion object {
        /** The EIP-2718 transaction type this account signs: 2, EIP-1559. */
        private const val TYPE_1559: Byte = 2

        private val CURVE: X9ECParameters = SECNamedCurves.getByName("secp256k1")

        private val DOMAIN: ECDomainParameters = ECDomainParameters(CURVE.curve, CURVE.g, CURVE.n, CURVE.h)
        /**
         * floor(n / 2). An s above it is flipped to n - s, which gives the same signature but with
         * the other recovery parity.
         */
        private val HALF_N: BigInteger = Bip32.N.shiftRight(1)

        /**
         * The mnemonic and passphrase make the BIP-39 seed. A different passphrase gives a
         * different account from the same words.
         */
        fun fromMnemonic(
            mnemonic: String,
            passphrase: String = "",
        ): EvmAccount = EvmAccount(Bip32.derive(Bip39.seed(mnemonic, passphrase)))

        /**
         * `0x1234…cdef`: enough prefix to tell two addresses apart at a glance, enough suffix to
         * catch a corrupted paste. Addresses too short to shorten come back unchanged.
         */
        fun shorten(
            address: String,
            lead: Int = 6,
            tail: Int = 4,
        ): String = if (address.length > lead + tail + 1) "${address.take(lead)}…${address.takeLast(tail)}" else address

        /**
         * Shape only — `0x` plus twenty bytes of hex. EIP-55 casing is not checked.
         */
        fun isValidAddress(value: String): Boolean =
            runCatching { Hex.decode(value.trim()).size == 20 }.getOrDefault(false) &&
                value.trim().startsWith("0x")

        /**
         * EIP-55 mixed-case checksum over the lowercase address: a letter `a`–`f` is uppercased
         * when the matching nibble of the hash is 8 or more; digits stay as they are.
         */
        fun checksum(hexAddress: String): String {
            // The hash covers the lowercase ASCII hex text without 0x, not the 20 raw bytes.
            val lower = hexAddress.removePrefix("0x").lowercase()
            // Hex digit i of the digest decides the case of address character i.
            val digest = Hex.encode(Keccak.digest(lower.toByteArray(Charsets.US_ASCII)))
            return buildString {
                append("0x")
                lower.forEachIndexed { i, c ->
                    append(if (c in 'a'..'f' && digest[i].digitToInt(16) >= 8) c.uppercaseChar() else c)
                }
            }
        }

        // ─── ECRECOVER (SEC 1 §4.1.6) ───

        /** The public key that made (r, s) over hash32, or null if no key could have. */
        fun recover(
            hash32: ByteArray,
            r: BigInteger,
            s: BigInteger,
            recId: Int,
        ): ByteArray? {
            val n = CURVE.n

            // x-coordinate of the signing point R.
            val x = r + BigInteger.valueOf(recId / 2L) * n
            // R's x must be a field element, less than the field prime p.
            if (x >= CURVE.curve.field.characteristic) return null

            // Compressed encoding: the parity prefix (02/03) plus x; decoding fails if x is not
            // on the curve.
            val point =
                runCatching {
                    // 02 means even y and 03 odd y. Bit 0 of recId selects the parity.
                    CURVE.curve.decodePoint(
                        byteArrayOf((2 or (recId and 1)).toByte()) + Bip32.pad32(x),
                        )
                }.getOrNull() ?: return null
            // R must have order n.
            if (!point.multiply(n).isInfinity) return null

            val rInv = r.modInverse(n)
            // u1 is -hash; reducing it mod n below gives n - hash mod n.
            val u1 = BigInteger.ZERO - BigInteger(1, hash32)

            val sR = s.mod(n)
            val (scalarG, scalarR) = (u1.mod(n) * rInv).mod(n) to (sR * rInv).mod(n)

            // Q = r⁻¹ · (s·R − hash·G), with both scalars reduced mod n.
            val q = ECAlgorithms.sumOfTwoMultiplies(CURVE.g, scalarG, point, scalarR).normalize()
            return q.getEncoded(false).copyOfRange(1, 65) // X ‖ Y: the preimage of the address
        }
    }
}

package com.solnomex.thesis.core

import org.bouncycastle.crypto.digests.KeccakDigest

/**
 * Keccak-256 as Ethereum means it: pre-NIST Keccak with the 0x01 padding byte, NOT SHA3-256.
 */
object Keccak {
    fun digest(input: ByteArray): ByteArray {
        // A fresh digest on each call keeps no state between calls.
        val keccak = KeccakDigest(256)
        keccak.update(input, 0, input.size)
        return ByteArray(32).also { keccak.doFinal(it, 0) }
    }
}

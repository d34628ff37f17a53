package com.solnomex.thesis.core

import android.content.Context
import com.solnomex.thesis.R
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * BIP-39 mnemonic handling. Generates 12-word phrases from secure entropy,
 * builds 12- to 24-word phrases from given entropy, validates them, and
 * expands a phrase + optional passphrase into the 64-byte seed via
 * PBKDF2-HMAC-SHA512.
 *
 * The 2048-word English list is loaded from res/raw/bip39_english.
 */
object Bip39 {

    @Volatile
    private var words: List<String> = emptyList()

    /** Load the word list. Must be called once at app start (see ThesisApp). */
    fun init(context: Context) {
        // Double-checked load: the volatile read skips the lock once the list is set.
        if (words.isNotEmpty()) return
        synchronized(this) {
            if (words.isNotEmpty()) return
            words = context.resources.openRawResource(R.raw.bip39_english)
                .bufferedReader()
                .readLines()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            // Word indices are 11 bits, so exactly 2048 entries are needed or every lookup is
            // wrong.
            require(words.size == 2048) { "BIP-39 list must hold 2048 words, found ${words.size}" }
        }
    }

    // ── Generation ───────────────────────────────────────────────────────────

    /** Generate a fresh 12-word (128-bit entropy) mnemonic. */
    fun generate(): String {
        val entropy = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return fromEntropy(entropy)
    }

    /**
     * Build a mnemonic from [entropy]. 16/20/24/28/32 bytes → 12/15/18/21/24 words.
     * The leading bits of SHA-256(entropy), one per 32 bits of entropy, are
     * appended as the checksum (CS = ENT / 32).
     */
    fun fromEntropy(entropy: ByteArray): String {
        require(entropy.size % 4 == 0 && entropy.size in 16..32) { "Bad entropy length" }
        // One checksum bit per 32 entropy bits: 16 bytes give 4 bits, 32 bytes give 8, so one hash
        // byte always suffices.
        val checksumBits = entropy.size * 8 / 32
        val hash = MessageDigest.getInstance("SHA-256").digest(entropy)

        // bits = entropy bits followed by the first checksum bits of its hash
        val bits = StringBuilder()
        entropy.forEach { bits.append(it.toBitString()) }
        bits.append(hash[0].toBitString().substring(0, checksumBits))

        // Every 11 bits index into the word list
        return (0 until bits.length / 11).joinToString(" ") { i ->
            val index = bits.substring(i * 11, i * 11 + 11).toInt(2)
            words[index]
        }
    }

    // ── Validation ───────────────────────────────────────────────────────────

    fun isValid(mnemonic: String): Boolean = entropyOf(mnemonic) != null

    /** Recover and checksum-verify the entropy behind [mnemonic], or null if invalid. */
    fun entropyOf(mnemonic: String): ByteArray? {
        // Normalising first lets mixed case and extra whitespace still match the list.
        val list = normalise(mnemonic).split(" ").filter { it.isNotEmpty() }
        if (list.size !in setOf(12, 15, 18, 21, 24)) return null

        val bits = StringBuilder()
        for (word in list) {
            // Linear search per word; a word not in the list makes the phrase invalid.
            val index = words.indexOf(word)
            if (index < 0) return null
            bits.append(index.toString(2).padStart(11, '0'))
        }

        val totalBits = bits.length
        // Total bits are 33 × ENT/32, e.g. 132 / 33 = 4 checksum bits for 12 words.
        val checksumBits = totalBits / 33            // = ENT / 32
        val entropyBits = totalBits - checksumBits

        val entropy = ByteArray(entropyBits / 8) { i ->
            bits.substring(i * 8, i * 8 + 8).toInt(2).toByte()
        }

        val hash = MessageDigest.getInstance("SHA-256").digest(entropy)
        val expected = hash[0].toBitString().substring(0, checksumBits)
        val given = bits.substring(entropyBits)
        // The phrase is accepted only if its trailing bits equal the recomputed checksum.
        return if (expected == given) entropy else null
    }

    // ── Seed ─────────────────────────────────────────────────────────────────

    /** PBKDF2-HMAC-SHA512(phrase, salt = "mnemonic" + passphrase, 2048 rounds, 512 bits). */
    fun seed(mnemonic: String, passphrase: String = ""): ByteArray {
        // The phrase is normalised the same way as in validation so both give the same seed for
        // equal input.
        val phrase = normalise(mnemonic).toCharArray()
        // The passphrase is NFKD-normalised but not trimmed or lower-cased, so its case and
        // spacing change the seed.
        val salt = ("mnemonic" + Normalizer.normalize(passphrase, Normalizer.Form.NFKD))
            .toByteArray(Charsets.UTF_8)
        val spec = PBEKeySpec(phrase, salt, 2048, 512)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
            .generateSecret(spec).encoded
    }

    fun normalise(mnemonic: String): String =
        Normalizer.normalize(mnemonic.trim().lowercase(), Normalizer.Form.NFKD)
            .split(Regex("\\s+")).joinToString(" ")

    // ── Autocomplete support ─────────────────────────────────────────────────

    /** Up to [limit] wordlist entries starting with [prefix] (lower-cased). */
    fun suggestions(prefix: String, limit: Int = 3): List<String> {
        // Prefixes shorter than two characters give no suggestions to avoid long, noisy lists.
        if (prefix.length < 2) return emptyList()
        return words.filter { it.startsWith(prefix.lowercase()) }.take(limit)
    }

    private fun Byte.toBitString(): String =
        (toInt() and 0xFF).toString(2).padStart(8, '0')
}

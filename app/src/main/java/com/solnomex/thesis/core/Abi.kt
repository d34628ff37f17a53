package com.solnomex.thesis.core

import java.math.BigInteger

/**
 * Hand-rolled Solidity ABI encoder/decoder.
 *
 * All words are 32 bytes, big-endian. Supports `uint256`, `bool`, `address`
 * and dynamic `bytes` encoding, and `string` reads with dynamic offsets.
 */
object Abi {

    const val ZERO_ADDRESS = "0x0000000000000000000000000000000000000000"

    // ── Encoding ─────────────────────────────────────────────────────────────

    /** Encode a value as one 32-byte big-endian `uint256` word. */
    fun word(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        // BigInteger.toByteArray() may add a sign byte — strip it.
        val trimmed = if (raw.size > 32 && raw[0].toInt() == 0) {
            raw.copyOfRange(raw.size - 32, raw.size)
        } else raw
        require(trimmed.size <= 32) { "Value does not fit in a word" }
        val out = ByteArray(32)
        System.arraycopy(trimmed, 0, out, 32 - trimmed.size, trimmed.size)
        return out
    }

    fun word(value: Long) = word(BigInteger.valueOf(value))
    fun word(value: Boolean) = word(if (value) BigInteger.ONE else BigInteger.ZERO)

    /** Left-pad a 20-byte address to one 32-byte word. */
    fun address(value: String): ByteArray {
        val bytes = Hex.decode(value)
        require(bytes.size == 20) { "Not an address: $value" }
        val out = ByteArray(32)
        System.arraycopy(bytes, 0, out, 12, 20)
        return out
    }

    /** A dynamic `bytes`/`string` tail: 32-byte length, then padded content. */
    fun bytes(value: ByteArray): ByteArray {
        // Rounds up to a multiple of 32, e.g. 33 bytes pad to 64 and 0 bytes stay 0.
        val paddedLength = ((value.size + 31) / 32) * 32
        val out = word(value.size.toLong()) + value
        return if (paddedLength == value.size) out
        else out + ByteArray(paddedLength - value.size)
    }

    /** The 4-byte function selector: first 4 bytes of keccak256(signature). */
    fun selector(signature: String): ByteArray =
        Keccak.digest(signature.toByteArray(Charsets.US_ASCII)).copyOfRange(0, 4)

    // ── Decoding ─────────────────────────────────────────────────────────────

    /** Read the `index`-th 32-byte return word as a uint256. */
    fun wordAt(data: ByteArray, index: Int): BigInteger {
        val start = index * 32
        // Out-of-range reads yield zero rather than throwing, so a short or empty call result
        // decodes as 0.
        if (start + 32 > data.size) return BigInteger.ZERO
        return BigInteger(1, data.copyOfRange(start, start + 32))
    }

    fun addressAt(data: ByteArray, index: Int): String {
        val start = index * 32
        if (start + 32 > data.size) return ZERO_ADDRESS
        // The address is the low 20 bytes of the word; the first 12 are padding.
        return Hex.prefixed(data.copyOfRange(start + 12, start + 32))
    }

    /**
     * Read a single dynamic `string` return value at word `headIndex`, which
     * holds the dynamic offset. Returns "" on a payload shorter than one word;
     * a malformed payload is read as plain text instead.
     */
    fun stringAt(data: ByteArray, headIndex: Int = 0): String {
        if (data.size < 32) return ""
        return try {
            val offset = wordAt(data, headIndex).toInt()
            // A huge or negative offset makes copyOfRange or toInt fail, which the catch below
            // turns into the text fallback.
            val length = BigInteger(1, data.copyOfRange(offset, offset + 32)).toInt()
            // Lengths above 1024 or zero are treated as malformed, so an empty ABI string falls
            // back to the raw payload text.
            if (length !in 1..1024 || offset + 32 + length > data.size) throw IndexOutOfBoundsException()
            String(data.copyOfRange(offset + 32, offset + 32 + length), Charsets.UTF_8)
        } catch (e: Exception) {
            // Fall back to the whole payload as text, trimmed of spaces and control characters.
            String(data, Charsets.UTF_8).trim { it <= ' ' }
        }
    }
}

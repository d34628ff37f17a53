package com.solnomex.thesis.core

import java.math.BigInteger

/**
 * Minimal recursive length prefix encoding (items are either byte strings
 * or lists of those).
 */
object Rlp {

    /** RLP-encode a byte string. */
    fun string(value: ByteArray): ByteArray {
        // Only a lone byte below 0x80 skips the prefix; an empty array falls through and becomes
        // the single byte 0x80.
        if (value.size == 1 && (value[0].toInt() and 0xff) < 0x80) {
            return value // a single byte below 0x80 is its own encoding
        }
        if (value.size <= 55) {
            return byteArrayOf((0x80 + value.size).toByte()) + value
        }
        val length = minimal(BigInteger.valueOf(value.size.toLong()))
        // Long strings put the byte count of the length after 0xb7; e.g. 300 bytes gives length
        // bytes 01 2c and prefix 0xb9.
        return byteArrayOf((0xb7 + length.size).toByte()) + length + value
    }

    /** RLP-encode a list whose items are already RLP-encoded. */
    fun list(items: List<ByteArray>): ByteArray {
        val body = items.fold(ByteArray(0)) { acc, item -> acc + item }
        if (body.size <= 55) {
            return byteArrayOf((0xc0 + body.size).toByte()) + body
        }
        val length = minimal(BigInteger.valueOf(body.size.toLong()))
        // The list prefix mirrors strings with base 0xf7; a 56-byte body gives f8 38.
        return byteArrayOf((0xf7 + length.size).toByte()) + length + body
    }

    /** Minimal big-endian representation: no leading zero bytes; zero → empty. */
    fun minimal(value: BigInteger): ByteArray {
        // Zero and negative values both encode as empty, so negatives are not distinguished from
        // zero.
        if (value.signum() <= 0) return ByteArray(0)
        val raw = value.toByteArray()
        var i = 0
        // This strips the sign byte toByteArray adds when the top bit is set, e.g. 255 gives 00 ff
        // and becomes ff.
        while (i < raw.size - 1 && raw[i] == 0.toByte()) i++
        return raw.copyOfRange(i, raw.size)
    }

    /** RLP-encode an unsigned integer in its minimal form (zero → empty string). */
    fun number(value: BigInteger): ByteArray = string(minimal(value))

    fun number(value: Long): ByteArray = number(BigInteger.valueOf(value))

    /** RLP-encode a hex address as a byte string; null encodes as the empty string. */
    fun address(value: String?): ByteArray =
        string(if (value == null) ByteArray(0) else Hex.decode(value))
}

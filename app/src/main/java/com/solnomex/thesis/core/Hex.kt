package com.solnomex.thesis.core

import java.math.BigInteger

/** Hex encoding helpers and Ethereum JSON-RPC quantities. */
object Hex {
    private const val HEX = "0123456789abcdef"

    /** Lowercase hex, no prefix. */
    fun encode(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Bytes are signed, so the mask keeps the 0..255 value: byte -1 becomes 255, encoded
            // "ff".
            val v = b.toInt() and 0xFF
            out.append(HEX[v shr 4]).append(HEX[v and 0x0F])
        }
        return out.toString()
    }

    /** Lowercase hex with a 0x prefix. */
    fun prefixed(bytes: ByteArray): String = "0x" + encode(bytes)

    fun decode(value: String): ByteArray {
        // The prefix is accepted in either case.
        val hex = value.removePrefix("0x").removePrefix("0X")
        // Odd-length input gets a leading zero: "abc" decodes as 0x0abc to two bytes. Empty input
        // gives an empty array.
        val evenHex = if (hex.length % 2 == 1) "0$hex" else hex
        return ByteArray(evenHex.length / 2) { i ->
            ((digit(evenHex[i * 2]) shl 4) or digit(evenHex[i * 2 + 1])).toByte()
        }
    }

    /**
     * Any non-hex character throws IllegalArgumentException instead of being skipped.
     */
    private fun digit(c: Char): Int =
        when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> throw IllegalArgumentException("Not hex: $c")
        }

    /** 0x-prefixed, no leading zeros — the Ethereum JSON-RPC quantity encoding. */
    fun quantity(value: BigInteger): String =
        if (value.signum() == 0) "0x0" else "0x" + value.toString(16)

    /**
     * Example: 255 encodes as "0xff", and 0 as "0x0".
     */
    fun quantity(value: Long): String = quantity(BigInteger.valueOf(value))

    /** Parse a 0x-prefixed quantity. Null, blank or a bare "0x" parses as zero. */
    fun toBigInteger(value: String?): BigInteger = if (value.isNullOrBlank() || value == "0x") {
        BigInteger.ZERO
    } else {
        BigInteger(value.removePrefix("0x"), 16)
    }
}

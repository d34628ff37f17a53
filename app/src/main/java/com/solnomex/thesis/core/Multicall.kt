package com.solnomex.thesis.core

import java.math.BigInteger
import org.json.JSONException

/**
 * Multicall3-style batching via `aggregate3` — many calls in one `eth_call`.
 */
object Multicall {

    /** Multicall3 deployment address. */
    private const val ADDRESS = Chain.MULTICALL3

    /** One inner call for aggregate3. allowFailure is always true. */
    class Call(val target: String, val data: ByteArray)

    /** One inner result. success=false means the inner call reverted. */
    class Result(val success: Boolean, val data: ByteArray) {
        /** The 32-byte word of returndata at [index]; zero if the call failed. */
        fun word(index: Int = 0): BigInteger =
            if (success) Abi.wordAt(data, index) else BigInteger.ZERO
    }

    // (address target, bool allowFailure, bytes callData)[] — the outer tuple
    // is dynamic because its dynamic array member is.
    private val AGGREGATE3 = Abi.selector("aggregate3((address,bool,bytes)[])")

    /** Encode an aggregate3 call for the given inner calls. */
    fun encode(calls: List<Call>): ByteArray {
        // Each tuple: address | allowFailure bool | offset-to-bytes | [len | padded data]
        val encoded = calls.map { call ->
            Abi.address(call.target) +
                Abi.word(true) +            // allowFailure = true
                Abi.word(3 * 32) +          // offset to the bytes field within the tuple
                Abi.bytes(call.data)
        }
        // Tuples are dynamic → array of offsets (relative to the array start),
        // then the tuple bodies in order.
        var offset = encoded.size * 32L
        // Each offset counts from just after the length word, so the first tuple starts after all
        // n offset words; e.g. two tuples of 160 and 192 bytes get offsets 64 and 224.
        val offsets = encoded.map { tuple ->
            Abi.word(offset).also { offset += tuple.size.toLong() }
        }
        // The selector is followed by one head word pointing at the array, because the single
        // argument is dynamic.
        return AGGREGATE3 +
            Abi.word(32) +                  // offset to the array
            Abi.word(calls.size.toLong()) +          // array length
            offsets.fold(ByteArray(0)) { acc, w -> acc + w } +
            encoded.fold(ByteArray(0)) { acc, t -> acc + t }
    }

    /** Decode an aggregate3 return value into per-call results, in input order. */
    fun decode(returnData: ByteArray): List<Result> {
        // Fewer than two words cannot hold the array offset and length, so no results are
        // produced.
        if (returnData.size < 64) return emptyList()
        val length = Abi.wordAt(returnData, 1).toInt()
        val base = 64 // top-level tuple offset is 0x20, then the array length
        return (0 until length).map { i ->
            val tupleStart = base + Abi.wordAt(returnData, i + 2).toInt()
            // tuple body: success bool | offset-to-bytes | [len | data]
            if (tupleStart + 64 > returnData.size) {
                // A tuple whose head runs past the end is reported as a failed call with no data,
                // so the result list keeps one entry per array slot.
                Result(false, ByteArray(0))
            } else {
                // Any nonzero word is read as true, not only 1.
                val success = BigInteger(1, returnData.copyOfRange(tupleStart, tupleStart + 32)).signum() != 0
                // The bytes offset is relative to the tuple start, not to the whole return data.
                val dataField = tupleStart +
                    BigInteger(1, returnData.copyOfRange(tupleStart + 32, tupleStart + 64)).toInt()
                val dataStart = dataField + 32
                // If the length word itself would lie past the end, the call keeps its success
                // flag but gets empty data.
                if (dataStart > returnData.size) {
                    Result(success, ByteArray(0))
                } else {
                    val dataLength = BigInteger(1, returnData.copyOfRange(dataField, dataStart)).toInt()
                    // Truncated payloads are cut at the end of the return data.
                    val dataEnd = (dataLength + dataStart).coerceAtMost(returnData.size)
                    Result(success, returnData.copyOfRange(dataStart, dataEnd))
                }
            }
        }
    }

    /** Run the batch against a network: one eth_call at the Multicall3 address. */
    @Throws(JSONException::class)
    fun run(rpc: Rpc, calls: List<Call>): List<Result> {
        // An empty batch returns without any RPC request.
        if (calls.isEmpty()) return emptyList()
        return decode(rpc.ethCall(ADDRESS, encode(calls)))
    }
}

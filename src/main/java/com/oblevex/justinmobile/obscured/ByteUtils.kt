/*
 * Stateless byte-array helpers: joining and extending arrays, one-step rotation, element-wise
 * AND/OR, multi-byte bit shifts, integer conversions in both byte orders, hex output and
 * leading-zero trimming. Results are new arrays, except rotate on a one-byte array, which returns
 * its argument. The two bit shifts treat the array as one fixed-width big-endian number and read
 * neighbouring bytes through getOrDefault, which supplies the zeros shifted in at either end.
 */
package com.oblevex.justinmobile.obscured

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.experimental.or

internal object ByteUtils {
    /**
     * Two nulls give null and one null gives a copy of the other; otherwise first is padded by
     * copyOf and then filled with second, e.g. [1,2] and [3] give [1,2,3].
     */
    fun concat(first: ByteArray?, second: ByteArray?): ByteArray? {
        if (first == null) return cloneBytes(second)
        if (second == null) return cloneBytes(first)
        return first.copyOf(first.size + second.size).also { System.arraycopy(second, 0, it, first.size, second.size) }
    }

    /**
     * The last byte moves to the front of a new array, so [1,2,3] becomes [3,1,2].
     */
    private fun rotateRight(arr: ByteArray): ByteArray {
        val n = arr.size
        val byteArray = ByteArray(n)
        val x = arr[arr.size - 1]
        System.arraycopy(arr, 0, byteArray, 1, n - 1)
        byteArray[0] = x
        return byteArray
    }

    fun rotate(arr: ByteArray, rotationDirection: ArrayUtils.RotationDirection): ByteArray? {
        // Empty input gives null, so neither rotate helper ever indexes an empty array.
        if (arr.size == 0) return null
        if (arr.size == 1) return arr
        return if (rotationDirection == ArrayUtils.RotationDirection.LEFT) rotateLeft(arr) else rotateRight(
            arr
        )
    }

    fun or(data: ByteArray, that: ByteArray): ByteArray? {
        if (data.size != that.size) return null
        val output = ByteArray(data.size)
        for (index in data.indices) {
            output[index] = data[index] or that[index]
        }
        return output
    }

    fun bytesToLongLE(byteArray: ByteArray): Long {
        var result: Long = 0
        for (i in byteArray.indices) {
            // Masking with 0xff stops sign extension, and byte i lands at bit 8*i, so [0x01,0x02]
            // gives 513.
            result += (byteArray[i].toLong() and 0xffL) shl 8 * i
        }
        return result
    }

    fun prepend(first: Byte, second: ByteArray): ByteArray {
        val result = ByteArray(second.size + 1)
        System.arraycopy(second, 0, result, 1, second.size)
        result[0] = first
        return result
    }

    fun intToBytesLE(n: Int): ByteArray {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array()
    }

    /**
     * Length is kept: bits splits into fullBytes whole-byte moves plus bitsPerByte (1..8) bits
     * from the neighbour; shifting [0x12,0x34,0x56] by 12 gives fullBytes 1, bitsPerByte 4, delta
     * 1 and [0x00,0x01,0x23].
     */
    fun shiftRightBits(data: ByteArray, bits: Int): ByteArray {
        val result = ByteArray(data.size)
        val partial = bits % 8
        val bitsPerByte = if (bits == 0) 0 else if (partial != 0) partial else 8
        val fullBytes = bits / 8
        val deltaBits = 8 - bitsPerByte
        val mask = ((1 shl deltaBits) - 1).toByte()
        val negMask = mask.inv()

        for (n in 0 until fullBytes) {
            result[n] = 0 // Clear left bytes
        }

        // With bitsPerByte 8 the b term already moves a whole byte, so delta drops by one; for
        // bits 8, mask is 0 and result[1] takes data[0].
        val delta = if (fullBytes != 0 && bitsPerByte == 8) fullBytes - 1 else fullBytes

        for (n in fullBytes until result.size) {
            // a is the upper part of the source byte moved down and b the low bits of the byte
            // before it moved up; mask and negMask keep the two from overlapping.
            val a = getOrDefault(data, n - delta, 0).toInt() shr bitsPerByte and mask.toInt()
            val b = getOrDefault(data, n - delta - 1, 0).toInt() shl deltaBits and negMask.toInt()
            result[n] = (a or b).toByte()
        }
        return result
    }


    fun and(data: ByteArray, that: ByteArray): ByteArray? {
        if (data.size != that.size) return null
        val output = ByteArray(data.size)
        for (index in data.indices) {
            output[index] = data[index] and that[index]
        }
        return output
    }

    fun append(first: ByteArray, second: Byte): ByteArray {
        val result = first.copyOf(first.size + 1)
        result[first.size] = second
        return result
    }

    /**
     * Same scheme towards index 0, with zeros entering from the right: [0x12,0x34,0x56] shifted by
     * 12 gives [0x45,0x60,0x00]; null data throws at the !!.
     */
    fun shiftLeftBits(data: ByteArray?, bits: Int): ByteArray {
        val partial = bits % 8
        var bitsPerByte = partial
        if (bits == 0) bitsPerByte = 0 else if (partial == 0) bitsPerByte = 8
        val result = ByteArray(data!!.size)
        val fullBytes = bits / 8
        val mask = ((1 shl bitsPerByte) - 1).toByte()
        val negMask = mask.toUByte().inv()
        for (i in 0 until fullBytes) {
            result.set(result.size - i - 1, 0) // Clear right bytes
        }
        val delta = if (fullBytes != 0 && bitsPerByte == 8) fullBytes - 1 else fullBytes
        for (n in result.size - 1 - fullBytes downTo 0) {
            // Masking discards the sign-extended upper bits of toUInt; for bits 8, negMask is 0
            // and each byte is taken whole from b.
            val a = getOrDefault(data, n + delta, 0).toUInt() shl bitsPerByte and negMask.toUInt()
            val b =
                getOrDefault(data, n + delta + 1, 0).toUInt() shr (8 - bitsPerByte) and mask.toUInt()
            result[n] =   (a or b).toByte()
        }
        return result
    }

    private fun getOrDefault(data: ByteArray, offset: Int, defaultValue: Byte): Byte {
        return if (offset >= 0 && offset < data.size) data[offset] else defaultValue
    }

    /**
     * The first byte moves to the end, so [1,2,3] becomes [2,3,1].
     */
    private fun rotateLeft(arr: ByteArray): ByteArray {
        val n = arr.size

        // Stores the first element of the array.
        val byteArray = ByteArray(arr.size)
        val x = arr[0]

        // Shift array elements to the left, by one place.
        System.arraycopy(arr, 1, byteArray, 0, n - 1)

        // Update last array element, with stored first
        // array element.
        byteArray[n - 1] = x
        return byteArray
    }

    fun intToBytes(n: Int): ByteArray {
        // ByteBuffer is big-endian by default, so 1 gives [00,00,00,01], the reverse of
        // intToBytesLE.
        return ByteBuffer.allocate(4).putInt(n).array()
    }

    fun longToBytes(number: Long): ByteArray {
        val buffer = ByteBuffer.allocate(8)
        buffer.putLong(number)
        return buffer.array()
    }

    /**
     * Clone a byte array
     */
    fun cloneBytes(array: ByteArray?): ByteArray? {
        return array?.clone()
    }

    /**
     * Convert bytes to an unsigned long
     */
    fun bytesToLong(byteArray: ByteArray): Long {
        var result: Long = 0
        for (i in byteArray.indices) {
            // Earlier bytes move up by 8 and the next is added as 0..255, so [0x01,0x02] gives
            // 258; past eight bytes the first ones shift out.
            result = (result shl 8) + byteArray[i].toUByte().toLong()
        }
        return result
    }

    /**
     * Convert a 24-bit number to a byte array
     */
    fun int24ToBytes(length: Int): ByteArray {
        val ret = ByteArray(3)
        // Only the low 24 bits survive, most significant first: 0x012345 gives [0x01,0x23,0x45].
        ret[2] = (length and 0xff).toByte()
        ret[1] = (length shr 8 and 0xff).toByte()
        ret[0] = (length shr 16 and 0xff).toByte()
        return ret
    }

    fun toHexString(data: ByteArray): String = data.joinToString(separator = "") { eachByte -> toHex(eachByte) }

    /**
     * Masking keeps negative bytes to two digits, so -1 prints as FF.
     */
    fun toHex(data: Byte): String = String.format("%02X", data.toInt().and(0xFF))

    fun stripLeadingZeros(input: ByteArray): ByteArray {

        /*
         * Strips the leading zero bytes
         * If every byte is 0, then we just leave one 0 in the array
         */
        var firstNonZero: Int = -1
        for (i in input.indices) {
            if (input[i] != 0x00.toByte()){
                firstNonZero = i
                break
            }
        }
        // Empty input also lands here; [0,0,5,0] instead gives [5,0], keeping inner and trailing
        // zeros.
        if (firstNonZero == -1){
            return byteArrayOf(0x0)
        } else {
            return input.copyOfRange(firstNonZero, input.size)
        }
    }
}

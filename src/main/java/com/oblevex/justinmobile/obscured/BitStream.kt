/*
 * Keeps a copy of a byte array and moves single bits between it and caller buffers. Bit i lives in
 * byte i shr 3 under mask 1 shl (7 - i mod 8), so bit 0 is the top bit of byte 0. A shared
 * position marks where the next read or write starts, and each call moves it past the last bit
 * handled.
 */
package com.oblevex.justinmobile.obscured

/**
 * Reads and writes the bits of a byte array one bit at a time, starting at a bit position.
 */
@ExperimentalUnsignedTypes
class BitStream(sourceArray: ByteArray) {
    /**
     * Holds one Int per source byte; only the low eight bits are ever tested or set.
     */
    private val bits: IntArray

    var position: Int = 0
        private set

    enum class SeekOrigin {
        SET,
        CUR,
        END
    }

    init {
        bits = IntArray(sourceArray.size)
        for (i in sourceArray.indices) {
            bits[i] = sourceArray[i].toInt()
        }
    }

    fun sizeInBits(): Int {
        return bits.size * 8
    }

    /**
     * The position is not clamped. On a 4-byte stream, END with -8 gives 24, and a position at or
     * past sizeInBits makes the next read return 0.
     */
    fun seek(offset: Int, origin: SeekOrigin): Int {
        when (origin) {
            BitStream.SeekOrigin.SET -> position = offset
            BitStream.SeekOrigin.CUR -> position += offset
            BitStream.SeekOrigin.END -> position = sizeInBits() + offset
        }

        return position
    }

    /**
     * Copies up to count bits, starting at position + offset, into buffer from the top bit of
     * buffer[0], and stops early at the end of the data. For example, position 0, offset 4 and
     * count 8 read bits 4 to 11, return 8 and leave position at 12.
     */
    fun readBits(buffer: Array<UInt>, offset: Int, count: Int): Int {
        var i = position + offset
        var ii = (i shr 3).toUInt()
        var b = i.toUInt() - (ii shl 3)
        var j = 0u
        var jb = 0u

        while ((i < position + offset + count) && (i < sizeInBits())) {
            if ((bits[ii.toInt()] and (1 shl (7 - b.toByte()))) != 0)
                buffer[j.toInt()] = (buffer[j.toInt()] or (1 shl (7 - jb.toInt())).toUInt() and 0xFF.toUInt())
            else
                buffer[j.toInt()] = (buffer[j.toInt()] and (0xFF.toUInt() - (1 shl (7 - jb.toByte())).toUInt()) and 0xFF.toUInt())

            i++

            if (b == 7u) {
                ii++
                b = 0u
            } else b++

            if (jb == 7u) {
                j++
                jb = 0u
            } else jb++
        }

        var readCount = i - position - offset
        position = i

        return readCount
    }

    /**
     * Copies up to count bits from buffer, starting at its bit offset, into the stream at
     * position, and stops at the end of the stream.
     */
    fun writeBits(buffer: ByteArray, offset: Int, count: Int) {
        var i = position
        var ii = (offset shr 3).toUInt()
        var b = (offset - (ii.toInt() shl 3)).toUInt()
        var j = (position shr 3).toUInt()
        var jb = (position - (j.toInt() shl 3)).toUInt()

        while ((i < position + count) && (i < sizeInBits())) {
            if ((buffer[ii.toInt()].toInt() and (1 shl (7 - b.toByte()))) != 0)
                bits[j.toInt()] = (bits[j.toInt()] or (1 shl (7 - jb.toByte()))) and 0xFF
            else
                bits[j.toInt()] = (bits[j.toInt()] and (0xFF - (1 shl (7 - jb.toByte())))) and 0xFF

            i++

            if (jb == 7u) {
                j++
                jb = 0u
            } else jb++

            if (b == 7u) {
                ii++
                b = 0u
            } else b++
        }

        position = i
    }
}

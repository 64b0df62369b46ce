/*
 * Computes a reflected, table-driven CRC-16: crc16 builds a 256-entry table from polynomial
 * 0x8408, then computeChecksum folds every byte through it from the inverted seed and returns the
 * inverted result low byte first.
 */
package com.oblevex.justinmobile.obscured

import java.nio.ByteBuffer

object Crc16 {
    private val SEED :Int= 0x0000
    private val POLYNOMIAL = 0x8408

    @JvmStatic
    fun crc16(buffer: ByteArray): ByteArray {
        // The table is rebuilt on every call, not cached.
        val table = buildTable(POLYNOMIAL)
        return computeChecksum(table, SEED, buffer, 0, buffer.size)
    }

    private fun buildTable(polynomial: Int): IntArray {
        val table = IntArray(256)
        for (value in 0..255) {
            var current = value
            for (i in 0..7) {
                current = if (current and 1 == 1) {
                   ((current and 0xFFFF) ushr 1) xor (polynomial and 0xFFFF)
                } else {
                   (current and 0xFFFF) ushr 1
                }
                current = current and 0xFFFF
            }
            // For example, value 1 becomes 0x1189 after its eight shift rounds.
            table[value] = current
        }
        return table
    }

    private fun computeChecksum(
        table: IntArray,
        seed: Int,
        buffer: ByteArray,
        start: Int,
        size: Int
    ): ByteArray {
        var crc = seed.inv() and 0xFFFF
        for (i in buffer.indices) {
            val byte = buffer[i]
            // A negative byte sign-extends here; the 0xFF mask on the next line keeps the table
            // index in 0..255.
            val index = (crc and 0xFF) xor byte.toInt()
            crc = ((crc and 0xFFFF) ushr 8) and 0xFFFF xor (table[index and 0xFF] and 0xFFFF)
        }
        val bb = ByteBuffer.allocate(2)
        // For empty input crc stays 0xFFFF, so this yields 0 and the result is [0x00, 0x00].
        crc = crc xor 0xFFFF
        bb.put((crc and 0xFF).toByte())
        bb.put(((crc ushr 8) and 0xFF).toByte())
        return bb.array()
    }
}

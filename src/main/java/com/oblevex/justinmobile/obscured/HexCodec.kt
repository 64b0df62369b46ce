package com.oblevex.justinmobile.obscured

/**
 * Converts hex strings to bytes.
 */
object HexCodec {

    // Decodes a hex string (upper or lower case), throws IllegalArgumentException on bad input
    fun decode(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "Odd hex length: ${hex.length}" }
        return ByteArray(hex.length / 2) { i ->
            val high = Character.digit(hex[2 * i], 16)
            val low = Character.digit(hex[2 * i + 1], 16)
            require(high >= 0 && low >= 0) { "Invalid hex at ${2 * i}" }
            ((high shl 4) or low).toByte()
        }
    }

    // True if [s] is a non-empty, even length string of hex digits
    fun isHex(s: String): Boolean =
        s.isNotEmpty() && s.length % 2 == 0 && s.all { Character.digit(it, 16) >= 0 }

    // Parses a 2 character hex string into a byte, or null if it isn't one
    fun parseHex(s: String): Byte? =
        if (s.length == 2 && isHex(s)) decode(s)[0] else null
}

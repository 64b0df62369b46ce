package com.oblevex.justinmobile.obscured

object Base62Codec {
    // Base62 alphabet
    private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"

    // Returns the Base62 representation of the given bytes
    fun encode(rawData: ByteArray): String {
        val buffer = StringBuffer()

        val bitStream = BitStream(rawData)
        val c = arrayOfNulls<UInt>(1)
        do {
            c[0] = 0u
            val readBits = bitStream.readBits(c.requireNoNulls(), 0, 6)
            if (readBits == 0)
                break
            if (readBits == 6) {
                val byteValue = (c[0]!! shr 3).toByte()

                if (byteValue == 0x1F.toByte()) {
                    buffer.append(ALPHABET[61])
                    bitStream.seek(-1, BitStream.SeekOrigin.CUR) // Only 5 bits were interpreted, return last bit to input
                    continue
                }

                if (byteValue == 0x1E.toByte()) {
                    buffer.append(ALPHABET[60])
                    bitStream.seek(-1, BitStream.SeekOrigin.CUR) // Only 5 bits were interpreted, return last bit to input
                    continue
                }
                var value = (c[0]!! shr 2).toInt()
                buffer.append(ALPHABET[value])
            } else {
                // Fewer than 6 bits were left
                val value = (c[0]!! shr (8 - readBits)).toInt()
                buffer.append(ALPHABET[value])
                break
            }
        } while(true)

        return buffer.toString()
    }

    fun decode(base62String: String): ByteArray {
        val calculatedLength = (6 * base62String.length) / 8 // Each digit carries at most 6 bits,
                                                      // thus bytelength is <= 6*Length/8

        val buffer = ByteArray(calculatedLength)
        val bitStream = BitStream(buffer)
        if (base62String.isEmpty())
            return byteArrayOf()

        // Only check if string is Base62, before extracting bits
        if (base62String.any { !ALPHABET.contains(it) } )
            return byteArrayOf()

        for (i in base62String.indices) {
            val digit = ALPHABET.indexOf(base62String[i])
            if (digit == -1) {
                // Malformed string
                return byteArrayOf()
            }

            // Special case of last base62 digit
            if (i == base62String.length - 1) {
                val residual = bitStream.position % 8
                if (residual == 0)
                // It can never be the case that we have a perfectly
                // aligned position, when decoding the last byte
                    return byteArrayOf()
                // Number of leftover bits
                val leftOverBitsCount = 8 - residual

                // Some sanity check here, if the digit has bits set
                // beyond the leftover bits we have an error
                val stripped = digit shr leftOverBitsCount
                if (stripped > 0 )
                    // Malformed string
                    return byteArrayOf()
                val shifted = (digit shl residual)
                bitStream.writeBits(ubyteArrayOf((shifted).toUByte()).toByteArray(), 0, leftOverBitsCount)
            } else if (digit == 60) {
                bitStream.writeBits(ubyteArrayOf(0xF0u).toByteArray(), 0, 5)
            } else if (digit == 61) {
                bitStream.writeBits(ubyteArrayOf(0xF8u).toByteArray(), 0, 5)
            } else {
                bitStream.writeBits(ubyteArrayOf(digit.toUByte()).toByteArray(), 2, 6)
            }
        }

        // Number of complete bytes written
        val actualLength = bitStream.position / 8

        // Create output buffer
        val output = Array<UInt?>(actualLength) { 0u }

        // Copy to output array
        bitStream.seek(0, BitStream.SeekOrigin.SET)
        bitStream.readBits(output.requireNoNulls(), 0, actualLength*8)

        return ByteArray(actualLength) { output[it]!!.toByte() }
    }
}

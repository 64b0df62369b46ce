package com.oblevex.justinmobile.obscured

import java.lang.System.arraycopy
import kotlin.experimental.and
import kotlin.experimental.or
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow

// Component responsible for parsing a byte array to a Tlv list and vice versa.
class BerTlvCodec {
    companion object BerTlvHelpers {
        // Bit masks array used to isolate values of a 4 byte tag.
        private val BIT_MASKS: List<ByteArray> =
            listOf(
                byteArrayOf(0, 0, 0, 0x7fu.toByte()),
                byteArrayOf(0, 0, 0x3fu.toByte(), 0x80u.toByte()),
                byteArrayOf(0, 0x1fu.toByte(), 0xc0u.toByte(), 0),
                byteArrayOf(0xfu.toByte(), 0xe0u.toByte(), 0, 0)
            )

        // Creates a byte array of [size], filled with zeros.
        private fun zeroBytes(size: Int): ByteArray {
            val zeros = ByteArray(size)
            zeros.fill(0.toByte())
            return zeros
        }

        // Converts the Tlv encoding bit value to the relevant tlv byte encoding
        private fun encodingBits(contentType: TlvEncoding) =
            (((contentType.bitValue shl 5) and 0x20)).toByte()

        // Converts the tlv class bit value to the relevant tlv byte class encoding
        private fun classBits(classTlv: TlvClass) =
            (((classTlv.bitValue shl 6) and 0xC0)).toByte()

        // Encodes the raw tag number bytes; tags above 30 are prefixed with 0x1F, which tells
        // that this is a multi-byte tag
        private fun encodeTagBytes(tag: ByteArray): ByteArray {
            val stripTr = stripLeadingZeros(tag)
            // An all-zero tag number encodes as a single 0x00 byte.
            if (stripTr.isEmpty()) return zeroBytes(1)
            // Single byte tag is encoded directly
            if (stripTr.size == 1 && stripTr[0] <= 30) {
                // Tag numbers 0 to 30 fit in the low five bits of the first byte. 31 in those bits
                // marks the long form.
                return byteArrayOf(stripTr[0])
            }

            // The first byte we return for any tag > 30 is 0x1F: bits 0-4 are '1', which means
            // the tag number will take at least 2 bytes to encode and is encoded in base-128
            // (i.e.: 7 bits/byte).

            // Subsequent bytes represent the tag number in base-128.
            // The first bit of each byte (except the last) is set to '1' and we use 7 bits per
            // subsequent byte.
            // The last byte has the first bit set to '0'
            for (i in 0 until stripTr.size - 1) {
                // stripTr is always a new array, so the caller's bytes are not modified.
                stripTr[i] = stripTr[i].or(0x80u.toByte())
            }
            stripTr[stripTr.size - 1] = stripTr[stripTr.size - 1].and(0x7fu.toByte())

            // Example: tag number bytes 00 00 01 48 (tag 200) become 1F 81 48.
            return 0x1F.toByte().prependByte(stripTr)
        }

        // Converts a tag number to a byte array, or null if the bytes could not be combined
        private fun encodeTagNumber(tagNumber: Long): ByteArray? {
            val tagBytes = ByteUtils.intToBytes(tagNumber.toInt())
            var result = zeroBytes(tagBytes.size)
            for (i in tagBytes.indices) {
                // Mask i keeps the i-th 7-bit group of the tag number, and the shift by i bits
                // moves it into the low 7 bits of its own byte. Bits above 27 are dropped.
                // Example: 200 gives 00 00 01 48.
                val currentBytes = ByteUtils.shiftLeftBits(
                    ByteUtils.and(tagBytes, BIT_MASKS[i]),
                    i
                )
                result = ByteUtils.or(currentBytes, result) ?: return null
            }

            return result
        }

        // Builds a byte array of tag information used to represent the tag in the tlv
        // contains both the tag class, encoding and tag number
        private fun buildTagHeader(tlv: Tlv): ByteArray {
            // classBits puts the two low bits of bitValue in bits 6-7, and encodingBits puts the
            // lowest bit in bit 5.
            val tagClass = classBits(tlv.tlvClass)
            val encoding = encodingBits(tlv.encoding)
            val tagNumber = encodeTagNumber(tlv.tag)!!
            val encodedNumber = encodeTagBytes(tagNumber)
            // Class and encoding go in the top three bits of the first byte. For long tags the low
            // five bits stay 0x1F.
            encodedNumber[0] = encodedNumber[0].or(tagClass).or(encoding)
            return encodedNumber
        }

        // Returns the bytes of [data] from its first non-zero byte to the end,
        // or an empty array if all the bytes are zero.
        private fun stripLeadingZeros(data: ByteArray): ByteArray {
            val nonZero = data.indexOfFirst { it != 0.toByte() }
            return if (nonZero != -1) data.copyOfRange(nonZero, data.size) else ByteArray(0)
        }
    }

    // Encodes the [tlv] into a byte array.
    private fun encodeTlv(tlv: Tlv): ByteArray {
        val tagBytes = buildTagHeader(tlv)
        val lengthBytes = encodeLengthOf(tlv)
        val valueBytes = getValueBytes(tlv)
        val result = zeroBytes(tagBytes.size + lengthBytes!!.size + valueBytes.size)

        arraycopy(tagBytes, 0, result, 0, tagBytes.size)

        var index = tagBytes.size
        arraycopy(lengthBytes, 0, result, index, lengthBytes.size)

        index += lengthBytes.size
        arraycopy(valueBytes, 0, result, index, valueBytes.size)

        return result
    }

    // Returns the value bytes of the [tlv]
    private fun getValueBytes(tlv: Tlv): ByteArray = tlv.value

    // Encodes the length of the [tlv] value
    private fun encodeLengthOf(tlv: Tlv): ByteArray? = encodeLength(lengthToBytes(tlv.value.size))

    // Converts a length into its byte representation
    private fun lengthToBytes(length: Int): ByteArray = ByteUtils.intToBytes(length)

    // Encodes the length bytes: a single byte below 128, otherwise (0x80 | byte count) followed by the bytes
    private fun encodeLength(length: ByteArray): ByteArray? {
        val stripped = stripLeadingZeros(length)
        if (stripped.isEmpty()) return byteArrayOf(0)
        // toUInt() sign-extends, so a byte of 0x80 or more fails the < 128 test. Examples: 127
        // gives 7F, 200 gives 81 C8, and 0 gives 00.
        return if (stripped.size == 1 && stripped[0].toUInt() < 128u) byteArrayOf(stripped[0])
        else ByteUtils.concat(byteArrayOf((0x80 or stripped.size).toByte()), stripped)
    }

    // Returns the ceiling power of 2 of [n]
    private fun ceilPowerOfTwo(n: Int) = 2.0.pow(ceil(ln(n.toDouble()) / ln(2.0)))
        .toInt()

    // Converts a byte array containing the length information into a Long
    private fun bytesToLong(length: ByteArray): Long {
        var newLengthBytes = length
        // Left-pads with zeros to 1, 2, 4 or 8 bytes. For example, 01 00 00 becomes 00 01 00 00,
        // which is 65536.
        val add = ceilPowerOfTwo(newLengthBytes.size) - newLengthBytes.size

        if (add > 0) {
            val tmp = ByteArray(newLengthBytes.size + add)
            arraycopy(newLengthBytes, 0, tmp, add, newLengthBytes.size)
            newLengthBytes = tmp
        }

        return ByteUtils.bytesToLong(newLengthBytes)
    }

    // Copies [length] bytes of [data] starting at [offset]
    // returns a pair with the copied bytes and the array offset position after them
    private fun copyValueAt(data: ByteArray, length: Long, offset: Int): Pair<ByteArray, Int> {
        // Rejects negative lengths, such as an 8-byte length with the top bit set, and values that
        // run past the end of data. The IllegalArgumentException ends parsing in tryParseAt.
        require(offset in 0..data.size && length in 0..(data.size - offset).toLong()) {
            "Value length exceeds the available data"
        }
        val endPos = offset + length.toInt()
        return data.copyOfRange(offset, endPos) to endPos
    }

    // Converts the byte array raw tag number into a Long
    private fun reverseBytesToLong(data: ByteArray): Long {
        var res: ByteArray? = ByteArray(data.size)
        var j = data.indices.last
        // This reverses encodeTagNumber: the byte i places from the end is shifted right by i bits
        // so the 7-bit groups join up. Example: octets 01 48 give 00 C8, which is 200.
        for (i in data.indices) {
            res = res?.let { acc ->
                ByteUtils.or(ByteUtils.shiftRightBits(ByteArray(data.size).also { it[j] = data[j] }, i), acc)
            }
            j--
        }

        // Pads on the left to a power-of-two size for ByteUtils.bytesToLong.
        val padding = ceilPowerOfTwo(res!!.size) - res.size
        if (padding > 0) {
            val paddedRes = ByteArray(res.size + padding)
            arraycopy(res, 0, paddedRes, padding, res.size)
            res = paddedRes
        }

        return ByteUtils.bytesToLong(res)
    }

    // Retrieves the length and the offset index of a tlv value,
    // returns the value length as a byte array and the index where the value might start
    private fun parseLengthAt(data: ByteArray, offset: Int): Pair<ByteArray, Int> {
        require(offset < data.size) { "Missing length" }
        val len = data[offset].and(0x7f)

        // Short form: when bit 7 is clear, the byte itself is the length, 0 to 127.
        return if (data[offset].and(0x80u.toByte()).toInt() == 0) {
            byteArrayOf(len) to offset + 1
        } else {
            // Long form: the low 7 bits count the following length bytes, which must be 1 to 8, so
            // 0x80 alone is rejected. Example: 82 01 F4 is 500.
            require(len.toInt() in 1..Long.SIZE_BYTES && offset + 1 + len <= data.size) {
                "Invalid length encoding"
            }
            val length = ByteArray(len.toInt())
            for (i in length.indices) {
                length[i] = data[offset + 1 + i]
            }

            length to offset + 1 + len
        }
    }

    // Retrieves the tag information and returns a pair composed of the tag as byte array and
    // the offset right after the tag
    private fun parseTagBytes(data: ByteArray, offset: Int): Pair<ByteArray, Int> {
        val firstByte = data[offset]
        val firstTagByte = firstByte.toInt().and(0x1f)
        var index = offset + 1
        // Low five bits all set mark a long tag. A short tag keeps only those five bits, because
        // class and encoding are parsed separately.
        if (firstTagByte != 0x1F) { // short-tag
            return byteArrayOf(firstTagByte.toByte()) to index
        }

        // long-tag
        val tagOctets = mutableListOf<Byte>()

        do {
            // Continuation octets are read while bit 7 is set, at most 8 of them, and only their
            // low 7 bits are kept.
            require(index < data.size && tagOctets.size < Long.SIZE_BYTES) { "Invalid tag encoding" }
            val shortOctet = data[index].toInt().and(0x7f)
            tagOctets.add(shortOctet.toByte())
        } while (data[index++].toInt().shr(7).and(1) == 1)

        return tagOctets.toByteArray() to index
    }

    // Returns the Tlv class based on its bit value
    private fun parseClass(input: Byte): TlvClass {
        val value = input.toInt().shr(6).and(0b11)
        return when (value) {
            0 -> TlvClass.Universal
            1 -> TlvClass.Application
            2 -> TlvClass.ContextSpecific
            3 -> TlvClass.Private
            else -> throw IllegalArgumentException("this should never happen.")
        }
    }

    // Returns the Tlv encoding type based on its bit value
    private fun parseEncoding(input: Byte): TlvEncoding {
        val value = input.toInt().shr(5).and(0x1)
        return if (value != 0) TlvEncoding.Constructed else TlvEncoding.Primitive
    }

    // Builds a tlv based on all the raw values passed as data and the offset array position.
    private fun parseTlvAt(data: ByteArray, offset: Int): Pair<Tlv, Int> {
        // Example: first byte 0x61 is class Application, Constructed, tag 1. Constructed values
        // are kept as raw bytes and are not parsed further.
        val typeClass = parseClass(data[offset])
        val contentType = parseEncoding(data[offset])
        val typeResult = parseTagBytes(data, offset)

        val type = typeResult.first
        val lengthOffset = typeResult.second
        val numericType = reverseBytesToLong(type)
        val lengthResult = parseLengthAt(data, lengthOffset)

        val length = lengthResult.first
        val valueOffset = lengthResult.second

        val bigEndianLength = bytesToLong(length)
        val tagValue = copyValueAt(data, bigEndianLength, valueOffset)
        val valueBytes = tagValue.first
        val endOffset = tagValue.second

        val tlv = Tlv(
            typeClass,
            contentType,
            numericType,
            valueBytes
        )
        // Returns the number of bytes consumed, not the end offset. This is at least 2 for any
        // TLV.
        val fullLength: Int = endOffset - offset

        return tlv to fullLength
    }

    // Attempts a parse of a tlv at a specific byte position. The result accounts for
    // the parse being successful or not as a boolean indicator.
    private fun tryParseAt(data: ByteArray, offset: Int): Pair<Boolean, Pair<Tlv?, Int>> {
        if (offset >= data.size) {
            return false to Pair(null, 0)
        }

        // Only IllegalArgumentException, as thrown by require, is turned into a failed parse.
        val parsedTag = try {
            parseTlvAt(data, offset)
        } catch (e: IllegalArgumentException) {
            return false to Pair(null, 0)
        }
        val tlv = parsedTag.first
        val tagLen = parsedTag.second

        return true to Pair(tlv, tagLen)
    }

    // Parses the [data] contained in byte array and returns the list of parsed tlvs.
    fun parseTlvs(data: ByteArray, offset: Int = 0, maxTlvs: Int = -1): List<Tlv> {
        var totalBytes = offset
        val result = mutableListOf<Tlv>()

        // A maxTlvs of zero or less means no limit. Every successful parse consumes at least 2
        // bytes, so the loop always ends. It stops at the end of data or at the first malformed
        // TLV, and any bytes after that are ignored.
        while (maxTlvs <= 0 || maxTlvs != result.size) {

            val parsedTag = tryParseAt(data, totalBytes)

            val parseResult = parsedTag.first
            if (!parseResult) {
                break
            }

            val parseResultValue = parsedTag.second
            val tagLen = parseResultValue.second
            val tag = parseResultValue.first
            totalBytes += tagLen

            if (tag != null) {
                result.add(tag)
            }
        }

        return result
    }

    // Creates a single byte array with all the [blocks] concatenated.
    private fun concatBlocks(blocks: List<ByteArray>): ByteArray =
        blocks.fold(ByteArray(0), ByteArray::plus)

    // Encodes a list of [tlvs] into a single byte array.
    fun encodeTlvs(tlvs: List<Tlv>) =
        tlvs.map { this.encodeTlv(it) }
            .let { concatBlocks(it) }

    // Parses all the bytes from a start index (0) and up to the array last position.
    fun parseAll(data: ByteArray) = parseTlvs(data)

    // Parses TLV data from a given offset
    fun parseFrom(data: ByteArray, offset: Int) = parseTlvs(data, offset)
}

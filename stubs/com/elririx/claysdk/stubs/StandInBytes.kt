// Byte helpers shared by the device stand-ins in stubs/ (hex and short BER-TLVs), kept apart from the library's own.
package com.elririx.claysdk.stubs

fun hex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }

// BER-TLV with a one-byte tag (tag numbers up to 30) and a short or 0x81 length
fun tlv(tag: Int, value: ByteArray): ByteArray {
    val length = if (value.size < 0x80) byteArrayOf(value.size.toByte())
    else byteArrayOf(0x81.toByte(), value.size.toByte())
    return byteArrayOf(tag.toByte()) + length + value
}

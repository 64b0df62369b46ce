/*
 * Extension functions that give bytes and byte arrays shorter call sites by forwarding to
 * ByteUtils, uppercasing any hex result.
 */
package com.oblevex.justinmobile.obscured

fun Byte.toHexString(): String {
    return ByteUtils.toHex(this).uppercase()
}


fun ByteArray.bytesToHex(): String {
    return ByteUtils.toHexString(this).uppercase()
}

fun ByteArray.appendByte(b: Byte): ByteArray {
    return ByteUtils.append(this, b)
}

fun ByteArray.concatBytes(data: ByteArray): ByteArray {
    // The !! turns a null result from ByteUtils.concat into a NullPointerException.
    return ByteUtils.concat(this, data)!!
}

fun ByteArray.bytesToLongBe(): Long {
    return ByteUtils.bytesToLong(this)
}

fun ByteArray.unwrapBytes(): ByteArray {
    return ByteUtils.stripLeadingZeros(this)
}

fun ByteArray.bytesToLong(): Long {
    return ByteUtils.bytesToLongLE(this)
}

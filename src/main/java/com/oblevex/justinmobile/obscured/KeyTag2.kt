package com.oblevex.justinmobile.obscured

/**
 * Id of a digital key tag, compared by content.
 */
class KeyTag2(val bytes: ByteArray) {
    override fun equals(other: Any?): Boolean = other is KeyTag2 && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()
}

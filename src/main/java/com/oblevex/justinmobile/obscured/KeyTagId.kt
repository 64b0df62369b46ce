package com.oblevex.justinmobile.obscured

/**
 * Id of a digital key tag, compared by content.
 */
class KeyTagId(val bytes: ByteArray) {
    /**
     * Content equality lets ids built from different arrays find the same map entry.
     */
    override fun equals(other: Any?): Boolean = other is KeyTagId && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()
}

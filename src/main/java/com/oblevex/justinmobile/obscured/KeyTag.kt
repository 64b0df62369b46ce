package com.oblevex.justinmobile.obscured

/**
 * A digital key tag: its id, its data and its access flags (null when the tag is restricted).
 */
class KeyTag(val tagId: KeyTagId, var data: ByteArray, val flags: Set<Flag>?) {

    val name: String
        get() = "tag " + tagId.bytes.bytesToHex()

    // Tag data as upper case hex
    val value: String
        get() = data.bytesToHex()

    /**
     * Null means restricted; an empty set is a tag with no flag set, which is not restricted.
     */
    fun isRestricted(): Boolean = flags == null

    enum class Flag {
        READABLE, READ_WITHOUT_SECURITY, WRITABLE, WRITE_WITHOUT_SECURITY
    }
}

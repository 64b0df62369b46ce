package com.oblevex.justinmobile.obscured

/**
 * Ids of the digital key tags.
 */
object KeyTagIds {
    // 16 byte AES key
    val primaryId: ByteArray = byteArrayOf(0x01)

    // Identity and access data
    val secondaryId: ByteArray = byteArrayOf(0x02)

    fun iddAndAt(): ByteArray = secondaryId.copyOf()

    fun encryption(): ByteArray = primaryId.copyOf()

    fun sessionKeyTagId(): ByteArray = byteArrayOf(0x03)

    fun auditTagId(): ByteArray = byteArrayOf(0x04)

    fun legacyAuditTagId(): ByteArray = byteArrayOf(0x05)
}

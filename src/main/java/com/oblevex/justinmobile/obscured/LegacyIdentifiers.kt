package com.oblevex.justinmobile.obscured

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Identifiers advertised by legacy (protocol 0100) locks.
 */
object LegacyIdentifiers {
    // JustIN service UUID, advertised as a 128-bit service UUID
    private val SERVICE_UUID: UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")

    // The 16 bytes of the service UUID, big-endian
    fun getBytes(): ByteArray = ByteBuffer.allocate(16)
        .putLong(SERVICE_UUID.mostSignificantBits)
        .putLong(SERVICE_UUID.leastSignificantBits)
        .array()
}

// Stands in for a JustIN NFC reader (the lock side over NFC): it selects the JustIN AID of a stack version
// (F04A555354494E0100 or F04A555354494E0200) on the phone's host card emulation service, then sends OPEN, READ TAG (identity), WRITE TAG (audit) and CLOSE,
// computing each command from the answers it read.
package com.elririx.claysdk.stubs

import android.nfc.cardemulation.HostApduService
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * A JustIN NFC reader in front of [service] (e.g. JustinHceService), speaking stack [version] ("0100" or "0200").
 *
 * @param expectedIdentity the identity (key tag 02) the reader grants access to; any other identity is rejected (02)
 */
class NfcReaderStandIn(
    private val service: HostApduService,
    private val expectedIdentity: ByteArray,
    val version: String = "0200",
    val installationId: ByteArray = hex("1A2B3C4D5E6F7081"),
    val unitId: ByteArray = hex("00000457")
) {
    /** Every exchange, as "COMMAND -> ANSWER" in hex */
    val exchanges = mutableListOf<String>()

    /** The identity the phone presented (READ TAG 02), null if it refused it */
    var readIdentity: ByteArray? = null
        private set

    /** The audit trail the reader wrote, as the app reports it: payload two followed by payload one */
    var auditTrail: ByteArray? = null
        private set

    /** Sends [apdu] to the service and returns its answer */
    fun send(apdu: ByteArray): ByteArray {
        val answer = service.processCommandApdu(apdu, null)
        exchanges.add(apdu.toHex() + " -> " + answer.toHex())
        return answer
    }

    /** SELECT AID (CLA 00, INS A4, P1 04, P2 00, Lc, AID; no Le) of [aidHex], by default the JustIN AID of [version] */
    fun select(aidHex: String = if (version == "0100") "F04A555354494E0100" else "F04A555354494E0200"): ByteArray {
        val aid = hex(aidHex)
        return send(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid)
    }

    /** OPEN: 0100 sends the installation id, 0200 the installation id (TLV 1) and the unit id (TLV 2) */
    fun open(): ByteArray =
        send(byteArrayOf(OPEN) + if (version == "0100") installationId else tlv(1, installationId) + tlv(2, unitId))

    /** A whole session; returns true if every step was answered with success */
    fun unlock(): Boolean {
        if (!select().contentEquals(SW_OK) || !open().contentEquals(OK)) return false
        val identity = send(byteArrayOf(READ_TAG, IDENTITY_TAG))
        readIdentity = if (identity.firstOrNull() == 0.toByte()) identity.copyOfRange(1, identity.size) else null
        val decided = if (readIdentity?.contentEquals(expectedIdentity) == true) RESULT_ACCEPTED else RESULT_REJECTED
        val payloadOne = auditEvent(decided)
        val payloadTwo = installationId + unitId + decided
        val written = send(byteArrayOf(WRITE_TAG, AUDIT_TAG, decided) + tlv(1, payloadOne) + tlv(2, payloadTwo))
        auditTrail = if (written.contentEquals(OK)) payloadTwo + payloadOne else null
        return written.contentEquals(OK) && send(byteArrayOf(CLOSE, decided)).contentEquals(OK)
    }

    // 16 bytes: time (4), result (1), first 11 bytes of SHA-256 of the identity read
    private fun auditEvent(decided: Byte): ByteArray {
        val identityHash = MessageDigest.getInstance("SHA-256").digest(readIdentity ?: ByteArray(0))
        return ByteBuffer.allocate(16)
            .putInt((System.currentTimeMillis() / 1000).toInt())
            .put(decided)
            .put(identityHash, 0, 11)
            .array()
    }

    companion object {
        private const val RESULT_ACCEPTED: Byte = 0x01
        private const val RESULT_REJECTED: Byte = 0x02

        val SW_OK = byteArrayOf(0x90.toByte(), 0x00)
        private val OK = byteArrayOf(0x00)
        private const val OPEN: Byte = 0x00
        private const val CLOSE: Byte = 0x01
        private const val READ_TAG: Byte = 0x02
        private const val WRITE_TAG: Byte = 0x03
        private const val IDENTITY_TAG: Byte = 0x02
        private const val AUDIT_TAG: Byte = 0x04
    }
}

/*
 * Drives JustinHceService from the reader's side, using keys that the fixture issues for the
 * device. Each test initializes host card emulation through ClaySDK.initializeHCEService. The
 * reader object then sends APDUs straight to the service, and the test checks the raw answers as
 * hex and what the callback recorded. The callback is read only after the main Looper has been
 * idled. setUp turns the host card emulation feature on before any initialization, and a test may
 * turn it off again to reach the failure path.
 */
package com.elririx.claysdk

import android.app.Application
import android.content.pm.PackageManager
import android.nfc.cardemulation.HostApduService
import android.os.Looper
import android.util.Base64
import com.elririx.claysdk.api.ClayResult
import com.elririx.claysdk.api.error.ClayErrorCode
import com.elririx.claysdk.stubs.NfcReaderStandIn
import com.elririx.claysdk.stubs.hex
import com.elririx.claysdk.stubs.tlv
import com.elririx.claysdk.stubs.toHex
import com.oblevex.justinmobile.obscured.HexCodec
import com.oblevex.justinmobile.obscured.KeyTag
import com.oblevex.justinmobile.obscured.KeyTagId
import com.oblevex.justinmobile.obscured.KeyTagMapCodec
import com.oblevex.justinmobile.sdk.hce.JustinHceService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HceServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var clay: ClayFixture
    private lateinit var service: JustinHceService

    @Before
    fun setUp() {
        // The host's part: the device has host card emulation, the system runs the service
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        service = Robolectric.buildService(JustinHceService::class.java).create().get()
        clay = ClayFixture(app)
    }

    /**
     * Issues the key bytes for this device and initializes with them; failures arrive in the
     * returned callback, not as exceptions.
     */
    private fun initialize(keyBytes: ByteArray = ClayFixture.keyBytes()): ClayFixture.Callback {
        val callback = ClayFixture.Callback()
        clay.sdk.initializeHCEService(clay.issue(keyBytes), callback)
        return callback
    }

    private fun unlock(reader: NfcReaderStandIn): ClayFixture.Callback {
        val callback = initialize()
        // The exchange log is the assertion message, so it shows where a failed unlock stopped.
        assertTrue(reader.exchanges.joinToString(), reader.unlock())
        idle()
        return callback
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * "0200" is the default stack version; passing "0100" makes the reader speak the other stack.
     */
    private fun reader(version: String = "0200") = NfcReaderStandIn(service, ClayFixture.IDENTITY, version)

    @Test
    fun opensThroughTheReaderOnStack0200() {
        val reader = reader()
        val callback = unlock(reader)

        // The lock is reported as found exactly once per unlock.
        assertEquals(1, callback.lockFound)
        assertEquals(ClayResult.SUCCESS, callback.result)
        assertEquals(ClayFixture.IDENTITY.toList(), reader.readIdentity!!.toList())
        // The message is Base64 of a JSON object holding a version and the reader's audit trail,
        // itself Base64 without line wraps.
        val audit = JSONObject(String(Base64.decode(callback.message, Base64.DEFAULT)))
        assertEquals("v1", audit.getString("version"))
        assertEquals(Base64.encodeToString(reader.auditTrail, Base64.NO_WRAP), audit.getString("data"))
        assertNull(callback.failure)
    }

    @Test
    fun speaksStack0100AndReportsTheReaderDecision() {
        assertEquals(ClayResult.SUCCESS, unlock(reader("0100")).result)

        val otherIdentity = NfcReaderStandIn(service, hex("0000000000000001"))
        // A reader built with another identity decides against opening, and that reaches the
        // callback as a FAILURE result rather than as an exception.
        assertEquals(ClayResult.FAILURE, unlock(otherIdentity).result)
    }

    @Test
    fun reportsADeviceWithoutHostCardEmulation() {
        // Turned off after setUp, so initialization itself reports HCE_FEATURE_NOT_AVAILABLE
        // through the callback.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false)
        val callback = initialize()

        assertEquals(ClayErrorCode.HCE_FEATURE_NOT_AVAILABLE, callback.failure?.errorCode)
    }

    @Test
    fun answersBadApdusWithAnErrorAndNoResult() {
        val callback = initialize()
        val reader = reader()

        assertEquals("6F00", reader.send(byteArrayOf(0x02, 0x02)).toHex()) // before any SELECT
        // An AID that no stack knows gets 6A82 and leaves no session behind.
        assertEquals("6A82", reader.select("F04A555354494E0300").toHex())
        assertEquals("9000", reader.select().toHex())
        assertEquals("6F00", reader.send(byteArrayOf(0x07, 0x01)).toHex()) // no such command
        // The single status byte 00 means the session is open.
        assertEquals("00", reader.open().toHex())
        // the link is lost: the session is gone, the reader's CLOSE is refused
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        // After deactivation no session exists, so this CLOSE gets 6F00.
        assertEquals("6F00", reader.send(byteArrayOf(0x01, 0x01)).toHex())
        idle()

        // Losing the link after OPEN reports neither a result nor a failure, though the lock still
        // counts as found.
        assertEquals(1, callback.lockFound)
        assertNull(callback.result)
        assertNull(callback.failure)
    }

    @Test
    fun appliesTheTagRules() {
        // the key also holds the legacy audit tag 05, writable without security but not readable
        val tags = KeyTagMapCodec.decode(ClayFixture.keyBytes()).toMutableMap()
        val legacyTag = KeyTagId(byteArrayOf(0x05))
        // Tag 05 is writable without security but not readable, unlike the fixture's audit tag 04.
        tags[legacyTag] = KeyTag(legacyTag, byteArrayOf(), setOf(KeyTag.Flag.WRITABLE, KeyTag.Flag.WRITE_WITHOUT_SECURITY))
        val callback = initialize(HexCodec.decode(KeyTagMapCodec.encode(tags)))
        val reader = reader()
        reader.select()
        reader.open()

        // Read answers start with a status byte: 02 for an unreadable or absent tag, 01 for a tag
        // that needs a secure session, and 00 followed by the value on success.
        assertEquals("02", reader.send(byteArrayOf(0x02, 0x05)).toHex()) // not readable
        assertEquals("02", reader.send(byteArrayOf(0x02, 0x09)).toHex()) // missing
        assertEquals("01", reader.send(byteArrayOf(0x02, 0x07)).toHex()) // secure session only
        // Writing tag 07 is refused with 01, as its read was.
        assertEquals("01", reader.send(byteArrayOf(0x03, 0x07, 0x66)).toHex())

        // a 0x1D-byte legacy audit: 13 bytes of payload two, then 16 bytes of payload one
        val legacyAudit = ByteArray(0x1D) { (it * 7 + 3).toByte() }
        assertEquals("00", reader.send(byteArrayOf(0x03, 0x05) + legacyAudit).toHex())
        // Written to tag 05, the audit lands in tag 04 as 00, then TLV 2 with bytes 0 to 12, then
        // TLV 1 with bytes 13 to 28 (13 + 16 = 29).
        val expectedAudit = byteArrayOf(0x00) + tlv(2, legacyAudit.copyOf(13)) + tlv(1, legacyAudit.copyOfRange(13, 0x1D))
        assertEquals("00" + expectedAudit.toHex(), reader.send(byteArrayOf(0x02, 0x04)).toHex())
        assertEquals("00", reader.send(byteArrayOf(0x01, 0x01)).toHex())
        idle()

        assertEquals(ClayResult.SUCCESS, callback.result)
        val audit = JSONObject(String(Base64.decode(callback.message, Base64.DEFAULT)))
        // The reported audit is the 29 bytes as written, not the TLV form read back.
        assertEquals(Base64.encodeToString(legacyAudit, Base64.NO_WRAP), audit.getString("data"))
    }

    @Test
    fun closesASessionWhoseKeyHasNoAuditTag() {
        val callback = initialize(ClayFixture.keyBytes(withAudit = false))
        val reader = reader()
        reader.select()
        reader.open()

        assertEquals("02", reader.send(byteArrayOf(0x03, 0x04, 0x01)).toHex()) // no audit tag to write
        assertEquals("00", reader.send(byteArrayOf(0x01, 0x01)).toHex())
        idle()

        // The CLOSE is accepted with 00, yet without an audit tag the outcome is a
        // CONNECTION_GENERAL failure and no result.
        assertEquals(ClayErrorCode.CONNECTION_GENERAL, callback.failure?.errorCode)
        assertNull(callback.result)
    }

    @Test
    fun refusesCommandsInTheWrongState() {
        val callback = initialize()
        val reader = reader()
        reader.select()

        // 01 refuses a command sent in the wrong state without ending the session.
        assertEquals("01", reader.send(byteArrayOf(0x02, 0x02)).toHex()) // READ before OPEN
        assertEquals("00", reader.open().toHex())
        assertEquals("01", reader.open().toHex()) // OPEN twice
        // the session goes on
        assertEquals("00" + ClayFixture.IDENTITY.toHex(), reader.send(byteArrayOf(0x02, 0x02)).toHex())
        assertEquals("01", reader.send(byteArrayOf(0x01)).toHex()) // CLOSE without its result
        idle()

        // None of the refused commands ended the session, so nothing was reported.
        assertNull(callback.result)
        assertNull(callback.failure)
    }
}

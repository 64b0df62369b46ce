/*
 * Drives sendDigitalKey end to end against LockStandIn locks on Robolectric's Bluetooth shadows
 * and main looper. Each test builds locks with the protocol version, advertising style or failure
 * it needs, lets them advertise, issues a key through ClayFixture and advances the looper clock.
 * It then reads the outcome from the callback and from the frames the lock logged. Locks within
 * one test get distinct addresses, because the adapter hands out one device per address and a
 * later lock would take over the earlier one's connection interceptor.
 */
package com.elririx.claysdk

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.util.Base64
import com.elririx.claysdk.api.ClayResult
import com.elririx.claysdk.api.error.ClayErrorCode
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.stubs.LockStandIn
import com.elririx.claysdk.stubs.toHex
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SendDigitalKeyTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var clay: ClayFixture

    @Before
    fun setUp() {
        // The host's part: Bluetooth on, permissions granted, JustinBleService bound
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val service = Robolectric.buildService(JustinBleService::class.java).create().get()
        // The service's binder is registered for bindService so a bind to JustinBleService gets
        // this instance; the fixture is built only after Bluetooth, permissions and binding are in
        // place.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, JustinBleService::class.java), service.onBind(Intent())
        )
        clay = ClayFixture(app)
    }

    /**
     * Advertising starts before the key is sent, and two seconds of looper time cover many 100 ms
     * advertising rounds and the whole exchange; a null lock leaves nothing to find.
     */
    private fun send(lock: LockStandIn?, keyBytes: ByteArray = ClayFixture.keyBytes()): ClayFixture.Callback {
        val callback = ClayFixture.Callback()
        lock?.advertise()
        clay.sdk.sendDigitalKey(clay.issue(keyBytes), callback)
        idle(Duration.ofSeconds(2))
        return callback
    }

    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun opensALockSpeaking0200() {
        val lock = LockStandIn(app, ClayFixture.AES_KEY)
        val callback = send(lock)

        assertEquals(1, callback.lockFound)
        assertEquals(ClayResult.SUCCESS, callback.result)
        // The message is Base64 of a JSON object whose data field is the Base64 of the lock's
        // audit trail: payload two followed by the 16-byte audit event.
        val audit = JSONObject(String(Base64.decode(callback.message, Base64.DEFAULT)))
        assertEquals("v1", audit.getString("version"))
        assertEquals(Base64.encodeToString(lock.auditTrail, Base64.NO_WRAP), audit.getString("data"))
        assertEquals(ClayFixture.IDENTITY.toList(), lock.receivedIdentity!!.toList())
        // The last two frames are the lock's CLOSE command with result 01 (accepted) and the app's
        // 00 answer to it.
        assertEquals(listOf("lock: 0101", "phone: 00"), lock.frames.takeLast(2))
    }

    @Test
    fun picksTheProtocolTheLockAnnounces() {
        // status frame + 0100: BleVersionHandler and DigitalKeyBleProcess
        val statusFrameLock = LockStandIn(app, ClayFixture.AES_KEY, version = "0100")
        assertEquals(ClayResult.SUCCESS, send(statusFrameLock).result)
        // Without legacy advertising the app first selects its application protocol: tag 0, length
        // 1, value 01, logged as 000101.
        assertEquals("phone: 000101", statusFrameLock.frames.first())

        // legacy advertising: ConnectionFlow, then 0100
        val legacyLock = LockStandIn(app, ClayFixture.AES_KEY, legacy = true, address = "D4:36:39:0A:11:58")
        // A legacy lock offers the 3-byte protocol info without that write, so the app goes
        // straight to the 0100 exchange.
        assertEquals(ClayResult.SUCCESS, send(legacyLock).result)
        assertEquals(ClayFixture.IDENTITY.toList(), legacyLock.receivedIdentity!!.toList())

        // an unknown version is refused
        val newerLock = LockStandIn(app, ClayFixture.AES_KEY, version = "0300", address = "D4:36:39:0A:11:59")
        // After the app protocol selection this lock publishes protocol info announcing 0300; the
        // SDK reports a version error through the callback and gives no result.
        val callback = send(newerLock)
        assertEquals(ClayErrorCode.INVALID_PROTOCOL_VERSION, callback.failure?.errorCode)
        assertNull(callback.result)
    }

    @Test
    fun reportsTheLockDecision() {
        val rejecting = LockStandIn(app, ClayFixture.AES_KEY, rejects = true)
        assertEquals(ClayResult.FAILURE, send(rejecting).result)

        // 0100: the lock cannot decrypt the nonce with its own AES key
        val otherKeyLock = LockStandIn(app, ByteArray(16), legacy = true, address = "D4:36:39:0A:11:58")
        assertEquals(ClayResult.FAILURE, send(otherKeyLock).result)

        val cancelling = LockStandIn(app, ClayFixture.AES_KEY, cancels = true, address = "D4:36:39:0A:11:59")
        // The lock's result 0B comes back as CANCELLED.
        assertEquals(ClayResult.CANCELLED, send(cancelling).result)
    }

    @Test
    fun failsWithATimeoutWhenNoLockIsInRange() {
        val callback = send(null)
        // Ten more seconds past the helper's two let the SDK's timeout fire with nothing
        // advertised.
        idle(Duration.ofSeconds(10))

        assertEquals(0, callback.lockFound)
        assertEquals(ClayErrorCode.TIMEOUT_REACHED, callback.failure?.errorCode)
    }

    @Test
    fun retriesWithTheSameKeyWhenTheLockDropsTheLinkDuringTheProcess() {
        val lock = LockStandIn(app, ClayFixture.AES_KEY)
        val callback = ClayFixture.Callback()
        lock.advertise()
        clay.sdk.sendDigitalKey(clay.issue(ClayFixture.keyBytes()), callback)
        // the lock has sent its first command: the process runs and has written nothing yet
        var tasks = 0
        // Runs looper tasks one at a time until the lock has sent a READ TAG frame (02), for at
        // most 100 tasks, so the link drops in the middle of the process and not before or after
        // it.
        while (lock.frames.none { it.startsWith("lock: 02") } && tasks++ < 100) shadowOf(Looper.getMainLooper()).runOneTask()
        lock.disconnect()
        idle(Duration.ofSeconds(2))

        // Two connections: the lock stops advertising on its first connection and is not told to
        // advertise again, yet the SDK reconnected and the second session succeeded.
        assertEquals(2, lock.connections)
        assertEquals(ClayResult.SUCCESS, callback.result)
        assertNull(callback.failure)
        // the key is not written to the log
        val aesKeyHex = ClayFixture.AES_KEY.toHex()
        // Any log message holding the AES key's hex, in either letter case, fails the test.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains(aesKeyHex, ignoreCase = true) })
    }

    @Test
    fun failsAtOnceWhenTheLockAnswersOutOfProtocol() {
        // 0100: a nonce frame, then a result frame, of an unknown type
        for ((frameType, address) in listOf(0x03.toByte() to "D4:36:39:0A:11:58", 0x05.toByte() to "D4:36:39:0A:11:59")) {
            // The lock relabels the chosen frame type as 7F: for 0x03 the nonce, for 0x05 the
            // result, and either one ends in a GATT disconnect error and no result.
            val lock = LockStandIn(app, ClayFixture.AES_KEY, legacy = true, wrongFrameType = frameType, address = address)
            val callback = send(lock)

            assertEquals(ClayErrorCode.DISCONNECTED_GATT_SERVER, callback.failure?.errorCode)
            assertNull(callback.result)
        }
    }

    @Test
    fun reportsAFailedSessionAsAFailure() {
        // 0200: the lock wrote an accepted audit, then sends a CLOSE of an unknown type
        val lock = LockStandIn(app, ClayFixture.AES_KEY, wrongFrameType = 0x01)
        // The audit write went through, but the CLOSE frame arrives as 7F, so the session ends
        // with an invalid-data error instead of a result.
        val garbledClose = send(lock)
        assertEquals(ClayErrorCode.INVALID_DATA_RECEIVED, garbledClose.failure?.errorCode)
        assertNull(garbledClose.result)

        // a key without the audit tag: the lock can't write its result
        val noAudit = send(LockStandIn(app, ClayFixture.AES_KEY, address = "D4:36:39:0A:11:58"), ClayFixture.keyBytes(withAudit = false))
        assertEquals(ClayErrorCode.INVALID_DATA_RECEIVED, noAudit.failure?.errorCode)
        assertNull(noAudit.result)
    }

    @Test
    fun dropsTheLinkWhenAGattOperationFails() {
        // a failed write: the unlocking ends at once
        val callback = send(LockStandIn(app, ClayFixture.AES_KEY, failsWrites = true))
        assertEquals(ClayErrorCode.DISCONNECTED_GATT_SERVER, callback.failure?.errorCode)

        // a failed service discovery: the link is released, the unlocking ends at its timeout
        val lock = LockStandIn(app, ClayFixture.AES_KEY, failsDiscovery = true, address = "D4:36:39:0A:11:58")
        val noServices = send(lock)
        // The one gatt opened on the lock's device is already disconnected here, before the
        // timeout below.
        assertFalse(shadowOf(shadowOf(lock.device).bluetoothGatts.single()).isConnected)
        idle(Duration.ofSeconds(10))
        assertEquals(ClayErrorCode.TIMEOUT_REACHED, noServices.failure?.errorCode)
    }

    @Test
    fun refusesASecondUnlockingWhileOneRuns() {
        val lock = LockStandIn(app, ClayFixture.AES_KEY)
        val first = ClayFixture.Callback()
        val second = ClayFixture.Callback()
        // Both keys are sent before the lock advertises, so the first process is still searching
        // when the second call arrives.
        clay.sdk.sendDigitalKey(clay.issue(ClayFixture.keyBytes()), first)
        clay.sdk.sendDigitalKey(clay.issue(ClayFixture.keyBytes()), second)
        lock.advertise()
        idle(Duration.ofSeconds(2))

        assertEquals(ClayErrorCode.PROCESS_ALREADY_RUNNING, second.failure?.errorCode)
        assertNull(second.result)
        assertEquals(ClayResult.SUCCESS, first.result)
        assertNull(first.failure)
    }

    @Test
    fun refusesKeysThatDoNotVerifyOrDecrypt() {
        // Returns the error code that sendDigitalKey throws from the call itself, or null when it
        // throws nothing.
        fun errorOf(key: String): ClayErrorCode? =
            try {
                clay.sdk.sendDigitalKey(key, ClayFixture.Callback())
                null
            } catch (e: ClayException) {
                e.errorCode
            }

        assertEquals(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY, errorOf("not base64 !"))
        // issued by another API key
        val otherApi = ClayFixture(app, "installation-2")
        // This key comes from a second fixture, and the SDK refuses it with the same code as
        // unreadable Base64.
        assertEquals(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY, errorOf(otherApi.issue(ClayFixture.keyBytes())))
        // signed by the API key, but encrypted for another device
        assertEquals(ClayErrorCode.DIGITAL_KEY_DECRYPT_FAILED, errorOf(issueForOtherDevice()))
        // a key without its AES key tag
        val noAesKey = ClayFixture.keyBytes(aesKey = ByteArray(8))
        // With an 8-byte AES key in the key bytes, the call throws INVALID_DIGITAL_KEY right away.
        assertEquals(ClayErrorCode.INVALID_DIGITAL_KEY, errorOf(clay.issue(noAesKey)))
    }

    private fun issueForOtherDevice(): String {
        // A fresh key pair stands for another device: the key bytes are encrypted to its public
        // key but signed by this fixture, so decryption is the step that fails.
        val otherDevice = clay.crypto.generateKeyPair()
        val encrypted = clay.crypto.encrypt(ClayFixture.keyBytes(), otherDevice.publicKey)
        return clay.sign(encrypted)
    }
}

// Stands in for a JustIN lock over BLE, on Robolectric's Bluetooth shadows: it advertises (a status frame,
// or the legacy 128-bit service UUID), accepts the GATT connection, serves the JustIN GATT service and plays
// the lock's side of protocol 0100 (nonce + AES check) or 0200 (READ TAG / WRITE TAG / CLOSE commands).
package com.elririx.claysdk.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf

/**
 * A JustIN lock for Robolectric tests.
 *
 * The lock lives on the main looper: [advertise] delivers a scan result to every active BLE scan each
 * [ADVERTISING_INTERVAL_MS] (so the test advances the clock, e.g. `shadowOf(getMainLooper()).idleFor(...)`),
 * and once the app connects, the lock answers every GATT operation of the app on the main looper too.
 *
 * @param aesKey the lock's copy of the key's AES key (the data of the key's tag 0x01)
 * @param legacy advertise the legacy 128-bit service UUID instead of a status frame; the protocol info is
 * then 3 bytes (header + version), available without the app protocol write
 * @param version the protocol version announced in the protocol info ("0100", "0200", or any other, e.g. "0300")
 * @param rejects the lock refuses access even to a valid key (result 02)
 * @param cancels the lock ends the operation as cancelled (result 0B)
 * @param wrongFrameType the lock sends its frames of this type (0100: 03 nonce, 05 result; 0200: 01 CLOSE,
 * 02 READ TAG, 03 WRITE TAG) with the type 7F, which neither protocol knows
 * @param failsDiscovery the lock's services are discovered with a GATT failure status
 * @param failsWrites every write of the app on the lock ends with a GATT failure status
 */
class LockStandIn(
    context: Context,
    private val aesKey: ByteArray,
    val legacy: Boolean = false,
    val version: String = if (legacy) "0100" else "0200",
    private val rejects: Boolean = false,
    private val cancels: Boolean = false,
    private val wrongFrameType: Byte? = null,
    private val failsDiscovery: Boolean = false,
    private val failsWrites: Boolean = false,
    val installationId: ByteArray = hex("1A2B3C4D5E6F7081"),
    val unitId: ByteArray = hex("00000457"),
    val address: String = "D4:36:39:0A:11:57"
) {
    private val handler = Handler(Looper.getMainLooper())
    private val random = SecureRandom()
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** The lock as the phone sees it (the adapter hands out this same instance for [address]) */
    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    private val infoCharacteristic = BluetoothGattCharacteristic(
        INFO_UUID,
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY or
            BluetoothGattCharacteristic.PROPERTY_INDICATE,
        BluetoothGattCharacteristic.PERMISSION_READ
    )
    private val inputCharacteristic = BluetoothGattCharacteristic(
        INPUT_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE,
        BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val gattService = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)

    private var advertising = false
    private var gatt: BluetoothGatt? = null
    private var phone: BluetoothGattCallback? = null

    // Session state
    private var appProtocolSelected = false
    private var subscription: ByteArray? = null
    private var nonce: ByteArray? = null
    private var pendingCommand: ByteArray? = null
    private var result: Byte = 0
    private var eventCounter = 0

    /** Number of GATT connections the lock accepted */
    var connections = 0
        private set

    /** Every frame exchanged on the JustIN characteristics, as "phone: HEX" or "lock: HEX" */
    val frames = mutableListOf<String>()

    /** The identity data the app presented (0100: written after 02; 0200: tag 0x02 read by the lock) */
    var receivedIdentity: ByteArray? = null
        private set

    /** The audit trail of the last session as the app reports it: payload two followed by payload one */
    var auditTrail: ByteArray? = null
        private set

    private val advertisement = object : Runnable {
        @Suppress("DEPRECATION")
        override fun run() {
            if (!advertising) return
            val scanner = adapter.bluetoothLeScanner
            if (scanner != null) {
                val scanResult = ScanResult(
                    device, ScanRecord.parseFromBytes(scanRecord()), -40, SystemClock.elapsedRealtimeNanos()
                )
                shadowOf(scanner).scanCallbacks.forEach {
                    it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult)
                }
            }
            if (advertising) handler.postDelayed(this, ADVERTISING_INTERVAL_MS)
        }
    }

    init {
        infoCharacteristic.addDescriptor(
            BluetoothGattDescriptor(
                CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            )
        )
        gattService.addCharacteristic(infoCharacteristic)
        gattService.addCharacteristic(inputCharacteristic)
        shadowOf(device).setName(if (legacy) "JustIN legacy lock" else "JustIN lock")
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** Starts advertising: a scan result reaches every active scan each [ADVERTISING_INTERVAL_MS] until a phone connects */
    fun advertise() {
        if (advertising) return
        advertising = true
        handler.postDelayed(advertisement, ADVERTISING_INTERVAL_MS)
    }

    fun stopAdvertising() {
        advertising = false
        handler.removeCallbacks(advertisement)
    }

    /** Drops the connection from the lock's side */
    fun disconnect() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    // The advertising data: flags, then the status frame (manufacturer data) or the legacy 128-bit UUID
    private fun scanRecord(): ByteArray {
        val record = ByteArrayOutputStream()
        record.write(byteArrayOf(0x02, 0x01, 0x06))
        if (legacy) {
            record.write(byteArrayOf(0x11, 0x07))
            record.write(uuidBytes(SERVICE_UUID).reversedArray())
        } else {
            // status flags: near (bit 0 clear), link active (bit 1)
            record.write(byteArrayOf(0x06, 0xFF.toByte(), 0x99.toByte(), 0x01, 0x01, 0x00, 0x02))
        }
        return record.toByteArray()
    }

    // Called by the shadow device inside connectGatt(): the lock puts itself between the gatt and the app's callback
    private fun accept(newGatt: BluetoothGatt) {
        stopAdvertising()
        connections++
        val shadowGatt = shadowOf(newGatt)
        phone = shadowGatt.gattCallback
        gatt = newGatt
        shadowGatt.setGattCallback(LockSide())
        shadowGatt.addDiscoverableService(gattService)
        shadowGatt.allowCharacteristicNotification(infoCharacteristic)
        resetSession()
        setInfo(if (legacy) protocolInfo() else null)
        handler.post { shadowGatt.notifyConnection(address) }
    }

    private fun resetSession() {
        appProtocolSelected = false
        subscription = null
        nonce = null
        pendingCommand = null
    }

    // [header 01][version][BLE_2 only: tag 0 installation id, tag 1 unit id]
    private fun protocolInfo(): ByteArray {
        val info = byteArrayOf(0x01) + hex(version)
        return if (legacy) info else info + tlv(0, installationId) + tlv(1, unitId)
    }

    @Suppress("DEPRECATION")
    private fun setInfo(value: ByteArray?) {
        infoCharacteristic.value = value
    }

    // Handles what the phone wrote on 0003 before the write is acknowledged
    private fun onPhoneWrite(data: ByteArray) {
        frames.add("phone: " + data.toHex())
        when {
            !legacy && !appProtocolSelected -> selectAppProtocol(data)
            version == "0100" -> answer0100(data)
            version == "0200" -> answer0200(data)
            else -> refuse()
        }
    }

    // BLE_2: the app announces its application protocol as tag 0; 01 is JustIN Mobile
    private fun selectAppProtocol(data: ByteArray) {
        val appProtocol = parseTlvs(data)[0]
        if (appProtocol == null || !appProtocol.contentEquals(byteArrayOf(0x01))) {
            refuse()
            return
        }
        appProtocolSelected = true
        setInfo(protocolInfo())
    }

    // The app subscribed to 0002: 0100 waits for indications, 0200 for notifications and then starts its commands
    private fun onSubscribe(value: ByteArray) {
        subscription = value
        if (version == "0200" && value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            command(byteArrayOf(READ_TAG, IDENTITY_TAG))
        }
    }

    // Protocol 0100: 02 + identity -> 03 + nonce; 04 + AES(nonce) -> 05 + result + tag 01 with the audit record
    private fun answer0100(data: ByteArray) {
        val indicating = subscription?.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) == true
        val sentNonce = nonce
        when {
            indicating && sentNonce == null && data.isNotEmpty() && data[0] == 0x02.toByte() -> {
                receivedIdentity = data.copyOfRange(1, data.size)
                val newNonce = ByteArray(16).also { random.nextBytes(it) }
                nonce = newNonce
                send(byteArrayOf(0x03) + newNonce)
            }

            sentNonce != null && data.size == 17 && data[0] == 0x04.toByte() -> {
                val answer = aes(Cipher.DECRYPT_MODE, data.copyOfRange(1, 17))
                decide(answer.contentEquals(sentNonce))
                val audit = audit()
                auditTrail = sentNonce.copyOf(13) + audit
                nonce = null
                send(byteArrayOf(0x05, result) + tlv(1, audit))
            }

            else -> refuse()
        }
    }

    // Protocol 0200: the lock reads the identity (tag 02) and the key (tag 01), writes the audit (tag 04), then CLOSE
    private fun answer0200(data: ByteArray) {
        val sent = pendingCommand
        if (sent == null || data.isEmpty()) {
            refuse()
            return
        }
        val ok = data[0] == 0x00.toByte()
        val payload = data.copyOfRange(1, data.size)
        when (sent[0]) {
            READ_TAG -> if (sent[1] == IDENTITY_TAG) {
                receivedIdentity = if (ok) payload else null
                command(byteArrayOf(READ_TAG, KEY_TAG))
            } else {
                decide(ok && payload.contentEquals(aesKey))
                val payloadTwo = ByteArray(13).also { random.nextBytes(it) }
                val audit = audit()
                auditTrail = payloadTwo + audit
                command(byteArrayOf(WRITE_TAG, AUDIT_TAG, result) + tlv(1, audit) + tlv(2, payloadTwo))
            }

            WRITE_TAG -> {
                if (!ok) auditTrail = null
                command(byteArrayOf(CLOSE, result))
            }

            CLOSE -> pendingCommand = null
        }
    }

    private fun decide(keyAccepted: Boolean) {
        result = when {
            cancels -> RESULT_CANCELLED
            keyAccepted && !rejects -> RESULT_ACCEPTED
            else -> RESULT_REJECTED
        }
    }

    // 16 bytes of audit event: counter (2), time (4), result (1), first 9 bytes of SHA-256 of the identity
    private fun audit(): ByteArray {
        eventCounter++
        val identityHash = MessageDigest.getInstance("SHA-256").digest(receivedIdentity ?: ByteArray(0))
        return ByteBuffer.allocate(16)
            .putShort(eventCounter.toShort())
            .putInt((System.currentTimeMillis() / 1000).toInt())
            .put(result)
            .put(identityHash, 0, 9)
            .array()
    }

    private fun command(frame: ByteArray) {
        pendingCommand = frame
        send(frame)
    }

    // Notification / indication on 0002, after the app's current call has returned
    private fun send(lockFrame: ByteArray) {
        val frame = if (lockFrame[0] == wrongFrameType) byteArrayOf(0x7F) + lockFrame.copyOfRange(1, lockFrame.size) else lockFrame
        frames.add("lock: " + frame.toHex())
        handler.post {
            val currentGatt = gatt ?: return@post
            val callback = phone ?: return@post
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                callback.onCharacteristicChanged(currentGatt, infoCharacteristic, frame)
            } else {
                setInfo(frame)
                @Suppress("DEPRECATION")
                callback.onCharacteristicChanged(currentGatt, infoCharacteristic)
            }
        }
    }

    // Anything out of sequence: the lock drops the connection
    private fun refuse() {
        frames.add("lock: disconnect")
        handler.post { disconnect() }
    }

    private fun aes(mode: Int, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(mode, SecretKeySpec(aesKey, "AES"), IvParameterSpec(ByteArray(16)))
        return cipher.doFinal(data)
    }

    // Between the shadow gatt and the app's callback: the lock sees writes before the app gets their completion
    private inner class LockSide : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                resetSession()
                this@LockStandIn.gatt = null
            }
            phone?.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            phone?.onServicesDiscovered(gatt, if (failsDiscovery) BluetoothGatt.GATT_FAILURE else status)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            frames.add("phone read: " + value.toHex())
            phone?.onCharacteristicRead(gatt, characteristic, value, status)
        }

        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            phone?.onCharacteristicRead(gatt, characteristic, status)
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid == INPUT_UUID && !failsWrites) {
                onPhoneWrite(characteristic.value ?: ByteArray(0))
            }
            phone?.onCharacteristicWrite(gatt, characteristic, if (failsWrites) BluetoothGatt.GATT_FAILURE else status)
        }

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD_UUID && descriptor.characteristic.uuid == INFO_UUID) {
                onSubscribe(descriptor.value ?: ByteArray(0))
            }
            phone?.onDescriptorWrite(gatt, descriptor, status)
        }
    }

    companion object {
        const val ADVERTISING_INTERVAL_MS = 100L

        val SERVICE_UUID: UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")
        val INFO_UUID: UUID = UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17")
        val INPUT_UUID: UUID = UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        const val RESULT_ACCEPTED: Byte = 0x01
        const val RESULT_REJECTED: Byte = 0x02
        const val RESULT_CANCELLED: Byte = 0x0B

        private const val CLOSE: Byte = 0x01
        private const val READ_TAG: Byte = 0x02
        private const val WRITE_TAG: Byte = 0x03
        private const val KEY_TAG: Byte = 0x01
        private const val IDENTITY_TAG: Byte = 0x02
        private const val AUDIT_TAG: Byte = 0x04

        private fun uuidBytes(uuid: UUID): ByteArray =
            ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()

        private fun parseTlvs(data: ByteArray): Map<Int, ByteArray> {
            val tlvs = mutableMapOf<Int, ByteArray>()
            var i = 0
            while (i + 1 < data.size) {
                val tag = data[i++].toInt() and 0x1F
                var length = data[i++].toInt() and 0xFF
                if (length == 0x81 && i < data.size) length = data[i++].toInt() and 0xFF
                if (i + length > data.size) break
                tlvs[tag] = data.copyOfRange(i, i + length)
                i += length
            }
            return tlvs
        }
    }
}

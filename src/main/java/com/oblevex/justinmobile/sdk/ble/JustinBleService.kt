/*
 * Keeps one GATT connection for a bound client and turns each GATT callback into a broadcast. A
 * client binds through LocalBinder, calls initialize, then calls connect with an address. It waits
 * for ACTION_GATT_CONNECTED and then ACTION_GATT_SERVICES_DISCOVERED before it uses
 * supportedGattServices, reads, writes or notification setup. bluetoothGatt is the state all
 * methods share: connect replaces it, and disconnect closes and clears it. While it is null, the
 * read, write and notification methods return false and supportedGattServices is null. Each
 * request method only reports whether the request was started; its outcome comes later as one of
 * the broadcast actions.
 */
package com.oblevex.justinmobile.sdk.ble

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import com.oblevex.justinmobile.obscured.bytesToHex
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

/**
 * Bound service that holds the GATT connection to a JustIN lock.
 * Every GATT event is reported as a broadcast to the app's own package (see [ACTION_GATT_CONNECTED] and the
 * other actions); read values and notifications travel as upper-case hex in [EXTRA_DATA]. A service discovery,
 * read or write that fails drops the connection, which then arrives as ACTION_GATT_DISCONNECTED.
 */
@SuppressLint("MissingPermission")
class JustinBleService : Service() {

    /**
     * Handed out by onBind, so a client in the same process can call the service's methods
     * directly.
     */
    inner class LocalBinder : Binder() {
        val service: JustinBleService
            get() = this@JustinBleService
    }

    private val logger: ILogger = LoggerFactory.getLogger(JustinBleService::class.java)

    /**
     * One binder for the whole lifetime of the service; every bind gets this same object.
     */
    private val binder = LocalBinder()

    private var bluetoothManager: BluetoothManager? = null

    private var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * The current connection. It is null before connect, after disconnect, or when connectGatt
     * returned null.
     */
    private var bluetoothGatt: BluetoothGatt? = null

    /**
     * This single callback is passed to every connectGatt call, so the events of any connection go
     * through the same broadcasts.
     */
    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Only CONNECTED and DISCONNECTED are handled; other states are ignored, and the
            // status is only logged on disconnect.
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    logger.debug("Connected to GATT server, discovering services")
                    broadcast(ACTION_GATT_CONNECTED)
                    // Discovery starts right after the connect broadcast, so
                    // ACTION_GATT_SERVICES_DISCOVERED, or a disconnect if discovery fails, always
                    // follows ACTION_GATT_CONNECTED.
                    gatt.discoverServices()
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    logger.debug("Disconnected from GATT server (status $status)")
                    // bluetoothGatt stays set here; the connection object is released only by
                    // disconnect() or by the next connect().
                    broadcast(ACTION_GATT_DISCONNECTED)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(ACTION_GATT_SERVICES_DISCOVERED)
            } else {
                logger.warn("Service discovery failed with status $status")
                // Dropping the link makes this failure reach the client as
                // ACTION_GATT_DISCONNECTED.
                gatt.disconnect()
            }
        }

        // API 33 and above
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            // Both read overloads end in onRead, so the broadcast is the same at every API level.
            onRead(value, status)
        }

        // Below API 33
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            onRead(characteristic.value, status)
        }

        // API 33 and above
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            // Notifications use the same action as read results, so a client cannot tell them
            // apart by the action alone; no status check applies here.
            broadcast(ACTION_DATA_AVAILABLE, value)
        }

        // Below API 33
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            broadcast(ACTION_DATA_AVAILABLE, characteristic.value)
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only a successful write is broadcast; a failed one ends the connection instead.
                broadcast(ACTION_DATA_WRITE_FINISHED)
            } else {
                logger.warn("Characteristic write failed with status $status")
                gatt.disconnect()
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Notification setup and indication setup both report through this one action.
                broadcast(ACTION_GATT_WROTE_DESCRIPTOR)
            } else {
                logger.warn("Descriptor write failed with status $status")
                gatt.disconnect()
            }
        }
    }

    /**
     * The services of the connected lock, reduced to the JustIN service, or null when there is no connection
     */
    val supportedGattServices: List<BluetoothGattService>?
        get() = bluetoothGatt?.services?.filter { it.uuid == JUSTIN_SERVICE_UUID }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Gets the Bluetooth manager and adapter
     * @return false if the device has no Bluetooth adapter
     */
    fun initialize(): Boolean {
        // The manager is looked up once and reused; the adapter is read again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
            if (bluetoothManager == null) {
                logger.error("Unable to get the BluetoothManager")
                return false
            }
        }
        // bluetoothManager is non-null here, set either just above or by an earlier call.
        bluetoothAdapter = bluetoothManager!!.adapter
        if (bluetoothAdapter == null) {
            logger.error("Unable to get the BluetoothAdapter")
            return false
        }
        return true
    }

    /**
     * Connects to the GATT server of the device with the given [address]; the outcome arrives as
     * ACTION_GATT_CONNECTED (followed by ACTION_GATT_SERVICES_DISCOVERED) or ACTION_GATT_DISCONNECTED
     */
    fun connect(address: String): Boolean {
        val adapter = bluetoothAdapter
        if (adapter == null) {
            logger.warn("BluetoothAdapter not initialized")
            return false
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
        // exception reaches the caller instead of a false return.
        val device = adapter.getRemoteDevice(address)
        // Only one connection at a time
        bluetoothGatt?.close()
        logger.debug("Connecting to $address")
        // autoConnect is false, so this is a direct connection attempt; true only means the
        // attempt was started.
        bluetoothGatt = device.connectGatt(this, false, gattCallback)
        return bluetoothGatt != null
    }

    /**
     * Disconnects from the GATT server and releases the connection
     */
    fun disconnect() {
        val gatt = bluetoothGatt ?: return
        gatt.disconnect()
        gatt.close()
        // Cleared so that later requests return false until the next connect.
        bluetoothGatt = null
    }

    /**
     * Requests a read of [characteristic]; the value arrives as ACTION_DATA_AVAILABLE
     */
    fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val gatt = bluetoothGatt ?: return false
        // True means the read was queued, not that a value has arrived.
        return gatt.readCharacteristic(characteristic)
    }

    /**
     * Writes the value set on [characteristic]; completion arrives as ACTION_DATA_WRITE_FINISHED
     */
    @Suppress("DEPRECATION")
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val gatt = bluetoothGatt ?: return false
        // From API 33 on, the value is passed in explicitly and the call returns a status code,
        // which is compared with SUCCESS. Earlier versions write the value stored on the
        // characteristic and return a Boolean.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A characteristic with no value set is not written, and the call reports false.
            val value = characteristic.value ?: return false
            gatt.writeCharacteristic(characteristic, value, characteristic.writeType) == BluetoothStatusCodes.SUCCESS
        } else {
            gatt.writeCharacteristic(characteristic)
        }
    }

    /**
     * Enables or disables notifications of [characteristic]; completion arrives as ACTION_GATT_WROTE_DESCRIPTOR
     */
    fun enableCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enabled: Boolean): Boolean {
        // Differs from the indication variant only in the value written when enabling.
        return writeClientConfiguration(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
    }

    /**
     * Enables or disables indications of [characteristic]; completion arrives as ACTION_GATT_WROTE_DESCRIPTOR
     */
    fun enableCharacteristicIndication(characteristic: BluetoothGattCharacteristic, enabled: Boolean): Boolean {
        return writeClientConfiguration(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
    }

    // Turns the local notification on or off and writes the client characteristic configuration descriptor
    @Suppress("DEPRECATION")
    private fun writeClientConfiguration(
        characteristic: BluetoothGattCharacteristic,
        enabled: Boolean,
        enableValue: ByteArray
    ): Boolean {
        val gatt = bluetoothGatt ?: return false
        // Turns on local delivery of the characteristic's callbacks; the descriptor write below
        // tells the peer to send them.
        if (!gatt.setCharacteristicNotification(characteristic, enabled)) {
            return false
        }
        // When the characteristic has no configuration descriptor, this returns false with the
        // local setting from above already changed.
        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID) ?: return false
        // Disabling writes the same disable value, whether notifications or indications were on.
        val value = if (enabled) enableValue else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
        } else {
            // Before API 33 the value travels on the descriptor object itself, so it must be set
            // before writeDescriptor.
            descriptor.value = value
            gatt.writeDescriptor(descriptor)
        }
    }

    private fun onRead(value: ByteArray?, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcast(ACTION_DATA_AVAILABLE, value)
        } else {
            logger.warn("Characteristic read failed with status $status")
            // Uses the stored connection rather than the callback's gatt; if it is already null,
            // the failure is only logged.
            bluetoothGatt?.disconnect()
        }
    }

    private fun broadcast(action: String, data: ByteArray? = null) {
        // setPackage limits delivery to receivers inside this app.
        val intent = Intent(action).setPackage(packageName)
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data.bytesToHex())
        }
        sendBroadcast(intent)
    }

    private companion object {
        const val ACTION_GATT_CONNECTED = "com.oblevex.bluetooth.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_GATT_WROTE_DESCRIPTOR = "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR"
        const val ACTION_DATA_AVAILABLE = "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE"
        const val ACTION_DATA_WRITE_FINISHED = "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED"
        const val EXTRA_DATA = "com.oblevex.bluetooth.EXTRA_DATA"

        /**
         * Only services with this UUID are exposed through supportedGattServices.
         */
        val JUSTIN_SERVICE_UUID: UUID = UUID.fromString("B6E60001-E2E3-BC82-4C72-929D0D29CA17")
        /**
         * The standard client characteristic configuration descriptor (0x2902), which turns
         * notifications and indications on or off at the peer.
         */
        val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

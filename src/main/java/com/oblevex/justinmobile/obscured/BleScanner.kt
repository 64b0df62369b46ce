/*
 * Runs a timed Bluetooth LE scan and picks the device with the best path loss. Subclasses start
 * and stop the platform scan and pass each advertisement to onDeviceFound. onDeviceFound parses
 * the record, computes path loss as TX power minus RSSI, and stores supported devices in
 * deviceList. startScan arms a main-looper ticker every 500 ms, which reports one device or null
 * to the callback and then ends the scan. The scanning flag gates both paths, and it is false
 * until startScan runs.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

abstract class BleScanner @Throws(JustinException::class) constructor(
    context: Context,
    technologyVersion: TechnologyVersion,
    bluetoothManager: BluetoothManager?,
    blePermissionUtils: PermissionChecker
) {

    /**
     * Used when the record has no TX power structure, so an RSSI of -70 gives a path loss of -8 -
     * (-70) = 62.
     */
    private val defaultTxPower = -8

    /**
     * Serves as the path loss the ticker accepts at once, and also as the cutoff above which
     * near-only devices are dropped.
     */
    private val pathLossThreshold = if (technologyVersion == TechnologyVersion.V1) 50f else 60f

    /**
     * Sets the delay between ticks, and is also the divisor that turns the scan interval into
     * maxTicks.
     */
    private val tickIntervalMs = 500f

    private var deviceList: DeviceListAdapter? = null

    private val logger: ILogger = LoggerFactory.getLogger(BleScanner::class.java)

    // Checks on every tick whether a close enough device was found or the scan has timed out
    private val ticker = object : Runnable {

        // Always stops the scan before calling back, so the callback runs with scanning already
        // false. It passes bestDevice only while the list is non-empty. On a global timeout the
        // list has just been cleared, so the callback gets null.
        private fun reportBestDevice(bestDevice: ScannedDevice?) {
            logger.debug("Finished Scanning and calling success")
            if (callback != null) {
                if (deviceList != null && deviceList!!.count > 0) {
                    finishScan()
                    callback!!.onDeviceFound(bestDevice)
                    return
                }
                finishScan()
                callback!!.onDeviceFound(null)
            } else {
                finishScan()
            }
        }

        // Returns at once once scanning is false, so a stale tick or a direct call after the scan
        // ends does nothing. With a 10000 ms interval, maxTicks is 20 and the timeout fires on the
        // 20th tick, about 10 s in.
        override fun run() {
            if (!scanning.get()) {
                return
            }
            logger.debug("Ticker: $ticks")
            ticks++
            val bestDevice = deviceList?.getLowestDevice()
            // The best device is accepted early if its path loss is below the threshold, or
            // unconditionally once ticks reaches bestPathLossLimit, about 5 s in.
            if (bestDevice != null && (bestDevice.pathLoss < pathLossThreshold || ticks >= bestPathLossLimit)) {
                logger.debug("We found some devices so we\u2019re connecting to the one which has better path loss: " + bestDevice.pathLoss)
                reportBestDevice(bestDevice)
            } else if (ticks >= maxTicks) {
                logger.debug("Global timeout reached, no devices found below any path loss")
                deviceList!!.clearDevices()
                reportBestDevice(bestDevice)
            } else if (handler != null) {
                handler!!.postDelayed(this, tickIntervalMs.toLong())
            }
        }
    }

    protected var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * Compared against ticks, not against a path loss value.
     */
    private val bestPathLossLimit = 10f

    private var ticks = 0

    private var maxTicks = 0f

    private val strongPathLossLimit = 45f

    /**
     * Read by onDeviceFound and the ticker, which may run on different threads; set by startScan
     * and cleared by finishScan.
     */
    private val scanning = AtomicBoolean()

    private var handler: Handler? = null

    private var callback: JustinScanner.ScanCallback? = null

    /**
     * Checks run in a fixed order. A missing adapter throws 403 and a disabled one throws 405. If
     * location is needed but GPS is off, it throws 505 on Android Q and later, else 502. A
     * permission error is thrown only when location is ready.
     */
    init {
    bluetoothAdapter = bluetoothManager?.adapter
    if (bluetoothAdapter == null) {
        throw JustinException(403)
    }

    if (!bluetoothAdapter!!.isEnabled) {
        throw JustinException(405)
    }

    if (blePermissionUtils.needsLocationPermission()) {
        if (!DeviceCompat.isGpsEnabled(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                throw JustinException(505)
            }
            throw JustinException(502)
        }
    }

    if (blePermissionUtils.isLocationReady()) {
        val permissionError = blePermissionUtils.checkPermissions()
        if (permissionError != null) {
            throw permissionError
        }
    }

    if (deviceList == null) {
        deviceList = DeviceListAdapter()
    } else {
        deviceList!!.clearDevices()
    }
}

    /**
     * Ends the scan without calling the callback.
     */
    fun stop() {
        finishScan()
    }

    /**
     * Replaces the list object rather than clearing it.
     */
    fun resetDeviceList() {
        deviceList = DeviceListAdapter()
    }

    abstract fun startPlatformScan()

    abstract fun stopPlatformScan()

    /**
     * Open so subclasses can report a platform scan failure; the callback gets error 416.
     */
    protected open fun fail() {
        finishScan()
        logger.debug("Finished Scanning and calling failure")
        callback?.onError(JustinException(416))
    }

    /**
     * Replaces any earlier callback and restarts the tick count. The first tick is posted before
     * scanning is set, and scanning is set before startPlatformScan, so results that arrive at
     * once are not dropped.
     */
    fun startScan(scanInterval: Int, callback: JustinScanner.ScanCallback) {
        logger.debug("Starting a " + scanInterval + " ms scanning with a threshold of " + this.pathLossThreshold + " dBm")
        this.callback = callback

        deviceList?.clearDevices()

        ticks = 0
        // For example, 5000 / 500 gives 10 ticks.
        maxTicks = scanInterval / tickIntervalMs
        val h = Handler(Looper.getMainLooper())
        h.postDelayed(ticker, tickIntervalMs.toLong())
        handler = h

        scanning.set(true)

        startPlatformScan()
    }

    /**
     * Clears scanning first, so concurrent ticks and results are ignored, then removes any pending
     * tick.
     */
    private fun finishScan() {
        scanning.set(false)
        stopPlatformScan()
        deviceList?.clearDevices()
        handler?.removeCallbacks(ticker)
    }

    fun onDeviceFound(rssi: Int, device: BluetoothDevice, scanRecord: ByteArray) {
        if (!scanning.get()) return
        // Results with an RSSI of 0 or above are ignored.
        if (rssi >= 0) return
        val message = String.format(
            Locale.US,
            "New Device: %s @ %d %s",
            device.name,
            rssi,
            device.address
        )
        logger.debug(message)
        // The parsed structures are keyed by advertising data type.
        val structures = AdvertisingStructure.parseRecords(scanRecord)
        val txPower = if (structures[TX_POWER] != null) {
            AdvertisingStructure.getTxPower(structures[TX_POWER]!!)
        } else defaultTxPower
        val pathLoss = txPower - rssi
        if (structures.isEmpty()) {
            logger.debug("Scan Record Empty")
        } else {
            logger.debug(
                "Scan Record: MAC=" + device.address +
                        " PathLoss=" + pathLoss + "dBm" +
                        " TxPower=" + (if (structures[TX_POWER] != null) AdvertisingStructure.getTxPower(
                    structures[TX_POWER]!!
                ) else "null") +
                        "dBm" +
                        " Rssi=" + rssi + "dBm " + structures
            )
        }
        var isLegacyDevice = false
        var isSupported = false
        var isNearOnly = false
        // A complete 128-bit UUID equal to the legacy identifier marks the device as supported
        // even without a status frame.
        if (structures.containsKey(TYPE_UUIDS_128_COMPLETE)) {
            if (LegacyIdentifiers.getBytes().contentEquals(
                    AdvertisingStructure.getUuid128(structures[TYPE_UUIDS_128_COMPLETE]!!)
                )
            ) {
                isLegacyDevice = true
                isSupported = true
                logger.debug("Found legacy device")
            }
        }
        var statusFrame: StatusFrame? = null
        if (structures.containsKey(TYPE_MANUFACTURER_SPECIFIC_DATA)) {
            statusFrame = AdvertisingStructure.parseManufacturerData(
                structures[TYPE_MANUFACTURER_SPECIFIC_DATA]!!
            )
            // Only a status frame with a valid header makes a device supported and sets its near
            // flag.
            if (statusFrame != null && statusFrame.hasValidHeader()) {
                val scannedDevice = ScannedDevice(device, pathLoss, statusFrame)
                isSupported = true
                isNearOnly = statusFrame.isNear()
                logger.debug(
                    "New device found: mac=" + device.address +
                            ", name=" + device.name +
                            ", rssi=" + rssi +
                            ", path_loss=" + pathLoss +
                            ", tx_power=" + txPower +
                            ", isDigitalKeyReady: " + scannedDevice.isJustinDevice() +
                            ", isNearOnly: " + statusFrame.isNear()
                )
            }
        }
        // A non-legacy near-only device farther than the threshold is dropped. On V1, a path loss
        // of 55 exceeds 50.
        if (!isLegacyDevice && isNearOnly) {
            if (pathLoss > pathLossThreshold) {
                logger.debug("Near only device detected, ignoring device with path loss $pathLoss dBm")
                isSupported = false
            }
        }
        if (isSupported) {
            if (!scanning.get()) {
                return
            }
            val scannedDevice = ScannedDevice(device, pathLoss, statusFrame)
            // Only devices for which isJustinDevice holds enter the list.
            if (scanning.get() && scannedDevice.isJustinDevice()) {
                deviceList!!.addOrUpdateDevice(scannedDevice)
                deviceList!!.notifyDataSetChanged()
                // Below 45 dB the ticker runs at once on this thread instead of waiting for the
                // next tick, which also advances ticks.
                if (pathLoss < strongPathLossLimit) {
                    logger.debug("\u04ff Found a device with a strong path loss ($pathLoss dBm), connect directly")
                    ticker.run()
                }
            }
        }
    }
    /**
     * These are standard Bluetooth advertising data types: manufacturer data, TX power level and
     * the complete list of 128-bit UUIDs.
     */
    companion object {
        private const val TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF
        /**
         * Tx Power type in advertising data
         */
        private const val TX_POWER = 0x0A
        private const val TYPE_UUIDS_128_COMPLETE = 0x07
    }
}

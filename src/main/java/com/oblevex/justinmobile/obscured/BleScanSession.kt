/*
 * Scans for BLE advertisements through the platform scanner in low latency mode with no filters.
 * Each result, single or batched, goes to onDeviceFound with its RSSI, device and raw scan record.
 * A missing scanner or a platform scan error is logged and ends in fail().
 */
package com.oblevex.justinmobile.obscured

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * [BleScanner] on top of the platform's BluetoothLeScanner: every advertisement received is handed to
 * [BleScanner.onDeviceFound] with its raw scan record
 */
@SuppressLint("MissingPermission")
internal class BleScanSession(
    context: Context,
    technologyVersion: TechnologyVersion,
    bluetoothManager: BluetoothManager?,
    permissionChecker: PermissionChecker
) : BleScanner(context, technologyVersion, bluetoothManager, permissionChecker) {

    private val logger: ILogger = LoggerFactory.getLogger(BleScanSession::class.java)

    /**
     * One callback instance serves the whole session, because stopScan only stops the scan that
     * was started with this same object.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            report(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { report(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            logger.error("Scan failed with error $errorCode")
            fail()
        }
    }

    private fun report(result: ScanResult) {
        // Results without raw record bytes are dropped.
        val scanRecord = result.scanRecord?.bytes ?: return
        onDeviceFound(result.rssi, result.device, scanRecord)
    }

    override fun startPlatformScan() {
        // The platform gives no scanner when Bluetooth is off, and there is none without an
        // adapter.
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner == null) {
            logger.error("No BluetoothLeScanner available")
            fail()
            return
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // A null filter list reports every advertiser.
        scanner.startScan(null, settings, scanCallback)
    }

    override fun stopPlatformScan() {
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }
}

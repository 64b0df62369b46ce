package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothManager
import android.content.Context
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException

open class JustinScanner(
    open val context: Context,
) {
    interface ScanCallback {
        fun onError(justinException: JustinException)
        fun onDeviceFound(justinDevice: ScannedDevice?)
    }

    var scanner: BleScanner? = null
        private set

    /**
     * Open, so a subclass can supply a different checker.
     */
    open fun createPermissionChecker(): PermissionChecker {
        return PermissionChecker(context)
    }

    /**
     * Permanent stop of the scanning if it is running
     */
    fun release() {
        scanner?.stop()
    }

    /**
     * Resets the device list of the scanner, if any
     */
    fun stopScanning() {
        // Only clears the device list. Stopping the scan is done by release().
        scanner?.resetDeviceList()
    }

    /**
     * Starts scanning the surroundings for justin devices
     * @param scanInterval [Int] Time length of the scan
     * @param callback [ScanCallback] Result of the call
     */
    @Throws(JustinException::class)
    fun startScan(
        technologyVersion: TechnologyVersion,
        scanInterval: Int,
        callback: ScanCallback,
    ) {
        // Stops any earlier session before the field is replaced, so that session is not left
        // running and unreachable.
        release()
        // apply runs startScan before the assignment, so if it throws, scanner still holds the
        // previous, stopped session.
        scanner = BleScanSession(
            context,
            technologyVersion,
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager,
            createPermissionChecker()).apply {
            startScan(scanInterval, callback)
        }
    }
}

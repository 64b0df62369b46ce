package com.oblevex.justinmobile.obscured

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Checks the permissions a BLE scan and connection need on the running Android version.
 */
open class PermissionChecker(private val context: Context) {

    /** Before Android 12, a BLE scan needs the location permission and the location turned on. */
    fun needsLocationPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
    }

    fun isLocationReady(): Boolean {
        return !needsLocationPermission() || DeviceCompat.isGpsEnabled(context)
    }

    /**
     * @return the error for the first missing permission of a scan and connection, or null
     */
    fun checkPermissions(): JustinException? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!isGranted(Manifest.permission.BLUETOOTH_SCAN)) return JustinException(506)
            if (!isGranted(Manifest.permission.BLUETOOTH_CONNECT)) return JustinException(507)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) return JustinException(504)
        } else if (!isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return JustinException(501)
        }
        return null
    }

    /**
     * @return the error if the app may not use Bluetooth at all, or null
     */
    fun checkBluetoothPermissions(): JustinException? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (isGranted(Manifest.permission.BLUETOOTH_CONNECT)) null else JustinException(507)
        } else {
            if (isGranted(Manifest.permission.BLUETOOTH) && isGranted(Manifest.permission.BLUETOOTH_ADMIN)) null
            else JustinException(415)
        }
    }

    private fun isGranted(permission: String): Boolean {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}

/*
 * Compares the device's SDK level, or the app's declared target SDK, against fixed release codes,
 * and reports whether the GPS provider is on. Checks for releases up to Marshmallow are fixed at
 * true, so isGpsEnabled always goes on to query the LocationManager.
 */
package com.oblevex.justinmobile.obscured

import android.content.Context
import android.location.LocationManager
import android.os.Build

object DeviceCompat {
    /**
     * Reads the app's declared targetSdkVersion, not the device's level; a target of 23 or higher
     * gives true.
     */
    @JvmStatic
    fun targetsAndroidM(context: Context): Boolean =
        context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M

    /**
     * Because isAndroidMarshmallowOrLater is fixed at true, this equals targetsAndroidM; for
     * example, target 22 gives false.
     */
    @JvmStatic
    fun requiresLocationCheck(context: Context): Boolean =
        targetsAndroidM(context) && isAndroidMarshmallowOrLater()

    @JvmStatic
    fun isAndroidOreoOrLater(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    @JvmStatic
    fun isAndroidPieOrLater(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    @JvmStatic
    fun isAndroid10OrLater(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @JvmStatic
    fun isAndroid11OrLater(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    @JvmStatic
    fun isAndroid12OrLater(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    @JvmStatic
    fun isAndroidJellyBeanOrLater(): Boolean = true

    @JvmStatic
    fun isAndroidJellyBeanMr1OrLater(): Boolean = true

    @JvmStatic
    fun isAndroidJellyBeanMr2OrLater(): Boolean = true

    @JvmStatic
    fun isAndroidKitKatOrLater(): Boolean = true

    @JvmStatic
    fun isAndroidLollipopOrLater(): Boolean = true

    @JvmStatic
    fun isAndroidLollipopMr1OrLater(): Boolean = true

    @JvmStatic
    fun isAndroidMarshmallowOrLater(): Boolean = true

    fun isGpsEnabled(context: Context): Boolean {
        if (!isAndroidMarshmallowOrLater()) return true

        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Any exception from the provider query is reported as GPS off, so callers get false
        // instead of an error.
        return try {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
            false
        }
    }
}

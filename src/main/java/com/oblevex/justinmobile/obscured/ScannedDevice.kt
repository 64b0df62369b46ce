package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothDevice
import com.oblevex.justinmobile.sdk.common.OpenForTesting

@OpenForTesting
open class ScannedDevice(
    private val device: BluetoothDevice,
    val pathLoss: Int,
    private val advManufacturerData: StatusFrame?
) {

    /**
     * Returns the device name or an empty string if the device name is null.
     */
    fun getName(): String {
        return device.name ?: ""
    }

    /**
     * Returns the device's address.
     *
     * @return The String representing the device's address, or an empty string if it is null
     */
    fun getAddress(): String {
        return device.address ?: ""
    }

    fun isJustinDevice(): Boolean {
        // Devices without a valid manufacturer header are accepted. Otherwise the code must be 1
        // or 2 and the link must be active.
        return if (hasManufacturerData()) {
            // hasManufacturerData() returning true implies advManufacturerData is non-null.
            val code = advManufacturerData!!.getCode()
            (code == 1.toByte() || code == 2.toByte()) &&
                    advManufacturerData.getStatusFlags().isLinkActive()
        } else true
    }

    fun hasManufacturerData(): Boolean =
        advManufacturerData?.hasValidHeader() ?: false

}

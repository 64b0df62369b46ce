package com.oblevex.justinmobile.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService

/**
 * Picks the connection for a scanned lock: a lock that advertises a status frame negotiates its version with
 * [BleVersionHandler], a legacy lock with [ConnectionFlow].
 */
internal object MasterDeviceManagerFactory {
    fun create(context: Context, bleService: JustinBleService, device: ScannedDevice): BleConnectionBase {
        return if (device.hasManufacturerData()) {
            BleVersionHandler(context, bleService, device)
        } else {
            ConnectionFlow(context, bleService, device)
        }
    }
}

/*
 * Maps a device's protocol version string to the process that runs it, and builds the intent
 * filter that a process receiver listens on. isSupportedVersion checks a version
 * case-insensitively against the two supported codes. createProcess then picks
 * DigitalKeyBleProcess for 0100 or BleProcessV0200 for 0200, passing the same context, service,
 * callback and status to either. It returns null for any other string.
 */
package com.oblevex.justinmobile.obscured

import android.content.Context
import android.content.IntentFilter
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

internal object BleProcessFactory {
    @Suppress("PropertyName") const val VERSION_0100 = "0100"
    @Suppress("PropertyName") const val VERSION_0200 = "0200"
    private val SUPPORTED_VERSIONS = arrayOf(
        VERSION_0100,
        VERSION_0200
    )

    private val logger: ILogger = LoggerFactory.getLogger(BleProcessFactory::class.java)

    fun isSupportedVersion(deviceVersion: String): Boolean {
        return SUPPORTED_VERSIONS.any { e -> e.equals(deviceVersion, true) }
    }

    /**
     * For example, version "0200" builds a BleProcessV0200, while "0300" falls to the else branch
     * and the caller gets null, so the result needs a null check.
     */
    fun createProcess(version: String, context: Context, justinBleService: JustinBleService, processCallback: KeyRetrieveCallback, justinProcessStatus: ProcessStatus): BaseBleProcess? {
        val process: BaseBleProcess?

        when(version) {
            VERSION_0100 -> {
                logger.debug("Salto Bluetooth version 0100")
                process = DigitalKeyBleProcess(context, justinBleService, processCallback, justinProcessStatus)
            }
            VERSION_0200 -> {
                logger.debug("Salto Bluetooth version 0200")
                process = BleProcessV0200(context, justinBleService, processCallback, justinProcessStatus)
            }

            else -> {
                process = null
            }
        }

        return process
    }

    /**
     * Lists the six GATT broadcast actions that a process reacts to; a receiver registered with
     * this filter gets nothing for any action left out here.
     */
    fun createIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_CONNECTED")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_AVAILABLE")
        intentFilter.addAction("com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED")
        return intentFilter
    }
}

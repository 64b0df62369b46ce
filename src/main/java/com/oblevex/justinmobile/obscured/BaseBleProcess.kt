/*
 * Keeps the state that a BLE key process shares with its subclasses, namely the context, service,
 * key, status and broadcast receiver, and gives them one teardown path: stop clears the connection
 * flags on the shared status and then unregisters the receiver.
 */
package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.model.DigitalKey

internal abstract class BaseBleProcess(context: Context,
                                       justinBleService: JustinBleService,
                                       mJustinProcessStatus: ProcessStatus) : BleProcess {
    protected var receiver: BroadcastReceiver? = null

    protected var context = context
    protected var bleService = justinBleService
    protected var key: DigitalKey? = null
    protected var processStatus = mJustinProcessStatus
    protected var active = true

    fun getIsActive(): Boolean {
        return active
    }

    open fun stop() {
        processStatus.isNotifying = false
        processStatus.isConnected = false

        unregisterReceiver()
    }

    protected fun unregisterReceiver(): Boolean {
        return try {
            context.unregisterReceiver(receiver)
            true
        } catch (e: Exception) {
            // Any exception ends here, for example when the receiver was never registered, so stop
            // carries on without throwing while unregistering.
            false
        }
    }
}

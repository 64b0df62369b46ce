package com.oblevex.justinmobile.sdk.ble

import android.content.Context
import com.oblevex.justinmobile.obscured.BleUnlockManager
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Entry point of the BLE unlocking: scans for the closest lock, connects and runs the JustIN protocol with the
 * digital key that the retriever hands out.
 */
class JustinBle private constructor(context: Context) : BleUnlockManager(context) {

    fun startUnlocking(keyRetriever: IJustinBleDigitalKeyRetriever, callbacks: IJustinBleResultBaseCallbacks) {
        handleStartUnlocking(keyRetriever, callbacks, defaultUnlockingParams)
    }

    companion object {
        /**
         * @throws JustinException if the app may not use Bluetooth
         */
        @JvmStatic
        @Throws(JustinException::class)
        fun getInstance(context: Context): JustinBle {
            return JustinBle(context)
        }
    }
}

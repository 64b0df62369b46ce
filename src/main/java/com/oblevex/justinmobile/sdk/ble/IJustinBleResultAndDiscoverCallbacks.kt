/*
 * Adds a no-argument onDeviceFound to the success and failure callbacks inherited from
 * IJustinBleResultCallbacks.
 */
package com.oblevex.justinmobile.sdk.ble

interface IJustinBleResultAndDiscoverCallbacks : IJustinBleResultCallbacks {
    fun onDeviceFound()
}

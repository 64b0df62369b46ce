/*
 * Adds onSuccess, which receives a JustinResult, to the failure callback inherited from
 * IJustinBleResultBaseCallbacks.
 */
package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.sdk.model.JustinResult

interface IJustinBleResultCallbacks : IJustinBleResultBaseCallbacks {
    fun onSuccess(justinResult: JustinResult)
}

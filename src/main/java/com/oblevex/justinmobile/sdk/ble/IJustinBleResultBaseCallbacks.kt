/*
 * This is the base of the BLE result callbacks: a single failure method that receives a
 * JustinException.
 */
package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.sdk.exceptions.JustinException

interface IJustinBleResultBaseCallbacks {
    fun onFailure(ex: JustinException)
}

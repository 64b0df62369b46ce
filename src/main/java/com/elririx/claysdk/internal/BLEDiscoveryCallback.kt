/*
 * Translates BLE events from the Justin SDK into calls on the given IDigitalKeyCallback. Finding a
 * device becomes onLockFound. A JustinResult is mapped with mapToClayResult and passed along with
 * its audit trail events.
 */
package com.elririx.claysdk.internal

import com.elririx.claysdk.api.IDigitalKeyCallback
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.api.mapToClayResult
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

internal class BLEDiscoveryCallback(private val mCallback: IDigitalKeyCallback) :
    IJustinBleResultAndDiscoverCallbacks {
    override fun onDeviceFound() {
        mCallback.onLockFound()
    }

    override fun onSuccess(justinResult: JustinResult) {
        mCallback.onSuccess(
            justinResult.mapToClayResult(),
            justinResult.auditTrailEvents
        )
    }

    override fun onFailure(ex: JustinException) {
        // Wrapping the JustinException means the callback receives a ClayException, not the
        // underlying SDK type.
        val e = ClayException(ex)
        mCallback.onFailure(e)
    }
}

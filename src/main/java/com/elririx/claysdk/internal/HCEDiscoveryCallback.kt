/*
 * Forwards HCE outcomes from the Justin SDK to an IDigitalKeyCallback. Unlike the BLE adapter, it
 * has no device-found step, so only success and failure reach the callback.
 */
package com.elririx.claysdk.internal

import com.elririx.claysdk.api.IDigitalKeyCallback
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.api.mapToClayResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.hce.IJustinHceResultCallbacks
import com.oblevex.justinmobile.sdk.model.JustinResult

internal class HCEDiscoveryCallback(private val mCallback: IDigitalKeyCallback) :
    IJustinHceResultCallbacks {

    override fun onSuccess(justinResult: JustinResult) {
        mCallback.onSuccess(
            justinResult.mapToClayResult(),
            justinResult.auditTrailEvents
        )
    }

    /**
     * Failures reach callers as ClayException wrapping the JustinException, as in the BLE adapter.
     */
    override fun onFailure(ex: JustinException) {
        mCallback.onFailure(ClayException(ex))
    }
}

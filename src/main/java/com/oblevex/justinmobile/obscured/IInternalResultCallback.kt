package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * Receives the result of an HCE unlocking process.
 */
internal interface IInternalResultCallback {
    fun onSuccess(justinResult: JustinResult)

    fun onFailure(ex: JustinException)
}

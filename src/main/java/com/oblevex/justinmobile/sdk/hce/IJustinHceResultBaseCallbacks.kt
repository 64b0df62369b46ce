package com.oblevex.justinmobile.sdk.hce

import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * Receives the result of an unlocking process run by an NFC reader.
 */
interface IJustinHceResultBaseCallbacks {
    fun onSuccess(justinResult: JustinResult)

    fun onFailure(ex: JustinException)
}

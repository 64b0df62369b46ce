package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Callback from a BLE connection and its process: asks for the digital key and reports the result.
 */
interface KeyRetrieveCallback {
    fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey?

    fun onSuccess(opResultReportData: AuditTrailResult)

    /**
     * @param retryWith the key to retry the connection with, or null when the unlocking must not be retried
     */
    fun onFailure(ex: JustinException, retryWith: DigitalKey?)
}

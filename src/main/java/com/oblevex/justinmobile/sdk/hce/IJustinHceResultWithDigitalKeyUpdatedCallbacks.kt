package com.oblevex.justinmobile.sdk.hce

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Result callbacks that are also told when the reader changed the digital key data.
 */
interface IJustinHceResultWithDigitalKeyUpdatedCallbacks : IJustinHceResultBaseCallbacks {
    fun onDigitalKeyUpdated(newDigitalKey: DigitalKey, digitalKeyRetrieveParams: DigitalKeyRetrieveParams)
}

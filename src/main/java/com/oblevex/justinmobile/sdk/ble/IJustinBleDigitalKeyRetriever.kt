/*
 * Declares one operation that returns a DigitalKey directly; calling it without arguments uses a
 * default DigitalKeyRetrieveParams.
 */
package com.oblevex.justinmobile.sdk.ble

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

interface IJustinBleDigitalKeyRetriever {
    fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams = DigitalKeyRetrieveParams()): DigitalKey
}

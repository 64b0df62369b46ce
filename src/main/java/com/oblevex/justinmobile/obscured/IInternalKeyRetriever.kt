package com.oblevex.justinmobile.obscured

import com.elririx.claysdk.api.error.ClayException
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Retrieves a [DigitalKey].
 */
interface IInternalKeyRetriever {

    /**
     * [DigitalKey] pointed by [digitalKeyRetrieveParams] retrieval is done through this method.
     */
    @Throws(ClayException::class)
    fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey
}

/*
 * Declares the blocking call that turns retrieve parameters into a DigitalKey, which may throw
 * ClayException.
 */
package com.oblevex.justinmobile.sdk.hce

import com.elririx.claysdk.api.error.ClayException
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.model.DigitalKey

interface IJustinHceDigitalKeyRetriever {
    @Throws(ClayException::class)
    fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey
}

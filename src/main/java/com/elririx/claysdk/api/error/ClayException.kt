package com.elririx.claysdk.api.error

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Error reported by the ClaySDK, identified by its [ClayErrorCode].
 */
class ClayException(val errorCode: ClayErrorCode) : Exception(ClayErrorCode.message(errorCode)) {

    /**
     * Wraps a JustIN error, mapping its numeric code to the matching [ClayErrorCode].
     */
    constructor(ex: JustinException) : this(ClayErrorCode.forInt(ex.errorCode))
}

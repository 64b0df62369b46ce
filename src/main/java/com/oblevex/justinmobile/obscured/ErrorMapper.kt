package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

object ErrorMapper {
    private const val CONNECTION_GENERAL = 400
    private const val INVALID_DATA_RECEIVED = 413

    // A JustIN error code (400..599) maps to itself, null to 400, anything else to 413
    fun map(code: Int?): JustinException {
        return when (code) {
            null -> JustinException(CONNECTION_GENERAL)
            in 400..599 -> JustinException(code)
            else -> JustinException(INVALID_DATA_RECEIVED)
        }
    }
}

package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Provides the protocol stack with the digital key and collects its error code.
 */
internal interface KeyDataHandler {
    // The key already selected for the session
    fun getDigitalKey(): DigitalKey?

    // Selects the key for the OPEN command payload; the Boolean tells if the key may be written (R/W mode)
    fun retrieveKey(data: ByteArray): Pair<DigitalKey, Boolean>

    fun setErrorCode(errorCode: Int)
}

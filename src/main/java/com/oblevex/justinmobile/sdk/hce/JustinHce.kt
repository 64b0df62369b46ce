package com.oblevex.justinmobile.sdk.hce

import android.content.Context
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Opens locks over NFC: once initialized, [JustinHceService] answers the reader with the retrieved digital key.
 */
class JustinHce internal constructor(
    keyRetriever: IJustinHceDigitalKeyRetriever,
    resultCallback: IJustinHceResultBaseCallbacks
) : JustinHceBase() {

    init {
        setUserApi(keyRetriever, resultCallback)
    }

    companion object {
        /**
         * Registers [keyRetriever] and [callbacks] and enables the HCE backend.
         *
         * @throws JustinException 503 (HCE_FEATURE_NOT_AVAILABLE) if the device has no host card emulation.
         */
        @JvmStatic
        @Throws(JustinException::class)
        fun initialize(
            context: Context,
            keyRetriever: IJustinHceDigitalKeyRetriever,
            callbacks: IJustinHceResultCallbacks,
            isUnlockRequired: Boolean
        ) {
            checkHCEPermissions(context)
            createOrUpdateInstance(keyRetriever, callbacks, isUnlockRequired)
            enable()
        }
    }
}

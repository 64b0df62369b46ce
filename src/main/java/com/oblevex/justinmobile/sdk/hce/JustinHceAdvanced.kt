package com.oblevex.justinmobile.sdk.hce

/**
 * [JustinHceBase] whose callbacks are also told when the reader changed the digital key data.
 */
class JustinHceAdvanced internal constructor(
    keyRetriever: IJustinHceDigitalKeyRetriever,
    callbacks: IJustinHceResultWithDigitalKeyUpdatedCallbacks
) : JustinHceBase() {

    init {
        setUserApi(keyRetriever, callbacks)
    }
}

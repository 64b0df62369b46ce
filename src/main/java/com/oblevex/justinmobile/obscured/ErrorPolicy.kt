package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * Decides what becomes of an event sent in a state that has no transition for it: it is logged and dropped.
 */
open class ErrorPolicy {
    private val logger = LoggerFactory.getLogger(ErrorPolicy::class.java)

    open fun onInvalidEvent(state: SspStateType?, event: StateEvent) {
        logger.warn("Event $event ignored in state $state")
    }
}

/*
 * Logs each state machine transition at debug level. A subclass can override onStateChanged to act
 * on transitions.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * Told of every transition of a [StateMachine].
 */
open class StateChangeListener {
    private val logger = LoggerFactory.getLogger(StateChangeListener::class.java)

    open fun onStateChanged(from: SspStateType?, event: StateEvent, to: SspStateType) {
        logger.debug("State $from --$event--> $to")
    }
}

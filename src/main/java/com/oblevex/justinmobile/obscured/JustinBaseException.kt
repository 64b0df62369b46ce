package com.oblevex.justinmobile.obscured

import android.os.Handler
import android.os.Looper
import java.io.Serializable

/**
 * Context of a [StateMachine]: it holds the current state and sends events to the machine it is bound to.
 */
open class JustinBaseException : Serializable {
    @Transient
    private var machine: StateMachine<*>? = null
    private var state: SspStateType? = null

    fun getState(): SspStateType? {
        return state
    }

    fun setState(state: SspStateType) {
        this.state = state
    }

    internal fun bind(machine: StateMachine<*>) {
        this.machine = machine
    }

    /**
     * Sends [event] to the bound machine now. An event the current state has no transition for goes to the
     * machine's [ErrorPolicy].
     */
    fun sendEvent(event: StateEvent) {
        machine?.dispatch(event, this)
    }

    /**
     * Sends [event] once the main looper has finished what it is doing.
     */
    fun postEvent(event: StateEvent) {
        Handler(Looper.getMainLooper()).post { sendEvent(event) }
    }

    /**
     * Leaves the machine: the context has no state until it is started again.
     */
    open fun reset() {
        state = null
    }
}

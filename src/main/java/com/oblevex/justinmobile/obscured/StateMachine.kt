package com.oblevex.justinmobile.obscured

/**
 * A finite state machine over a table of transitions (state, event) -> state, built by [StateMachineBuilder].
 * The state itself lives in the context [T]; callbacks run with that context when an event arrives, when a
 * state is left and when a state is entered, in that order.
 */
class StateMachine<T : JustinBaseException> internal constructor(
    private val initialState: SspStateType,
    private val transitions: Map<Pair<SspStateType, StateEvent>, SspStateType>,
    private val errorPolicy: ErrorPolicy,
    private val listener: StateChangeListener
) {
    private val enterCallbacks = HashMap<SspStateType, MutableList<(T) -> Unit>>()
    private val exitCallbacks = HashMap<SspStateType, MutableList<(T) -> Unit>>()
    private val eventCallbacks = HashMap<StateEvent, MutableList<(T) -> Unit>>()

    fun onState(state: SspStateType, callback: (T) -> Unit): StateMachine<T> {
        enterCallbacks.getOrPut(state) { mutableListOf() }.add(callback)
        return this
    }

    fun onStateExit(state: SspStateType, callback: (T) -> Unit): StateMachine<T> {
        exitCallbacks.getOrPut(state) { mutableListOf() }.add(callback)
        return this
    }

    fun onEvent(event: StateEvent, callback: (T) -> Unit): StateMachine<T> {
        eventCallbacks.getOrPut(event) { mutableListOf() }.add(callback)
        return this
    }

    /**
     * Binds [context] to this machine, putting it in the initial state if [resetState] is set or it has none.
     */
    fun start(resetState: Boolean, context: T) {
        context.bind(this)
        if (resetState || context.getState() == null) {
            context.setState(initialState)
        }
    }

    fun setInitialState(context: T?) {
        context?.let { start(true, it) }
    }

    /**
     * Applies the transition of [event] to [context] as if it had been fired.
     */
    fun register(event: StateEvent, context: T?) {
        fire(event, context)
    }

    @Throws(InvalidEventException::class)
    fun fire(event: StateEvent, context: T?) {
        if (context == null) {
            throw InvalidEventException("No context for event $event")
        }
        val from = context.getState()
        val to = from?.let { transitions[Pair(it, event)] }
            ?: throw InvalidEventException("No transition from $from on $event")

        eventCallbacks[event]?.toList()?.forEach { it(context) }
        exitCallbacks[from]?.toList()?.forEach { it(context) }
        context.setState(to)
        listener.onStateChanged(from, event, to)
        enterCallbacks[to]?.toList()?.forEach { it(context) }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun dispatch(event: StateEvent, context: JustinBaseException) {
        try {
            fire(event, context as T)
        } catch (e: InvalidEventException) {
            errorPolicy.onInvalidEvent(context.getState(), event)
        }
    }
}

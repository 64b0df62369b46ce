/*
 * Turns a nested tree of transitions into the flat (state, event) to state table that a
 * StateMachine looks up. from gives a Root with the initial state, and on, to and then shape the
 * tree. build and withListener walk the tree into a new table on each call. build sets a default
 * listener, and withListener sets a default error policy.
 */
package com.oblevex.justinmobile.obscured

/**
 * Builds a [StateMachine] from its initial state and a tree of transitions: each transition leads from the state
 * above it to its target state, and its children leave from that target.
 */
object StateMachineBuilder {
    fun from(state: SspStateType): Root {
        return Root(state)
    }

    fun on(event: StateEvent): Transition {
        return Transition(event)
    }

    class Root internal constructor(private val initialState: SspStateType) {
        private val transitions = mutableListOf<Transition>()

        fun withTransitions(vararg transitions: Transition): Root {
            this.transitions.addAll(transitions)
            return this
        }

        fun <T : JustinBaseException> build(errorPolicy: ErrorPolicy): StateMachine<T> {
            return StateMachine(initialState, table(), errorPolicy, StateChangeListener())
        }

        fun <T : JustinBaseException> withListener(listener: StateChangeListener): StateMachine<T> {
            return StateMachine(initialState, table(), ErrorPolicy(), listener)
        }

        /**
         * Example: from(A) with on(e).to(B).then(on(f).to(C)) yields (A,e)->B and (B,f)->C. A
         * later pair for the same state and event overwrites an earlier one.
         */
        private fun table(): Map<Pair<SspStateType, StateEvent>, SspStateType> {
            val table = HashMap<Pair<SspStateType, StateEvent>, SspStateType>()
            fun add(from: SspStateType, transition: Transition) {
                val target = transition.target
                table[Pair(from, transition.event)] = target
                transition.children.forEach { add(target, it) }
            }
            transitions.forEach { add(initialState, it) }
            return table
        }
    }

    class Transition internal constructor(internal val event: StateEvent) {
        /**
         * Set by to. Building a table with a transition that never got a target throws
         * UninitializedPropertyAccessException.
         */
        internal lateinit var target: SspStateType
        internal val children = mutableListOf<Transition>()

        fun to(state: SspStateType): Transition {
            target = state
            return this
        }

        fun then(vararg children: Transition): Transition {
            this.children.addAll(children)
            return this
        }
    }
}

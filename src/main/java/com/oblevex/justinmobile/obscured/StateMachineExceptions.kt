package com.oblevex.justinmobile.obscured

/**
 * Thrown when an event is fired in a state that has no transition for it.
 */
class InvalidEventException(message: String) : Exception(message)

/**
 * Thrown by a state callback that cannot go on.
 */
class StateException(message: String) : Exception(message)

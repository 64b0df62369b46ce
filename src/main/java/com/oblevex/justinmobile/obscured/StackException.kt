package com.oblevex.justinmobile.obscured

/**
 * Error of the JustIN protocol stack.
 */
class StackException(message: String) : Exception(message)

// The lock asked for a stack version this SDK doesn't know
class UnknownStackVersionException(message: String) : Exception(message)

// The digital key can't be used by the stack
class InvalidKeyException(message: String) : Exception(message)

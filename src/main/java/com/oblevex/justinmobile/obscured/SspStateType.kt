package com.oblevex.justinmobile.obscured

/**
 * A state of a [StateMachine].
 */
interface SspStateType {
    fun getLabel(): String
}

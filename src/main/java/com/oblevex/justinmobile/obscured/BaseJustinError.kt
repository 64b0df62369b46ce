/*
 * Abstract exception base that can carry a JustinException in justinError, which stays null until
 * something assigns it.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

abstract class BaseJustinError : JustinBaseException() {

    @JvmField
    var justinError: JustinException? = null

    /**
     * Empty hook that subclasses may override.
     */
    protected open fun onFailure() {}

    companion object {
        const val serialVersionUID: Long = 1L
    }
}

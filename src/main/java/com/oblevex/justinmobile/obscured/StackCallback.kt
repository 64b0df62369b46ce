package com.oblevex.justinmobile.obscured

/**
 * Told by the protocol stack when the reader has closed the session.
 */
internal interface StackCallback {
    fun onProcessCompleted()
}

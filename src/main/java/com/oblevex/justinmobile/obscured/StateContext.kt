package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Context of a BLE connection's state machine: besides the state it keeps the error that ends the connection
 * and the protocol info the lock answered.
 */
open class StateContext : JustinBaseException() {
    /**
     * Both start null; null means nothing has been recorded yet.
     */
    var error: JustinException? = null
    var response: BleParameters? = null
}

package com.oblevex.justinmobile.obscured

/**
 * Flags of one BLE connection, shared by the connection and the process that runs the protocol on it.
 */
class ProcessStatus {
    var isConnected: Boolean = false
    var isNotifying: Boolean = false
    var isRunning: Boolean = false
}

/*
 * Names the two transports an unlocking can run over: BLE or HCE.
 */
package com.oblevex.justinmobile.obscured

enum class Backend {
    BLE, HCE
}

package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * A JustIN protocol run over an established BLE connection.
 */
internal interface BleProcess {
    fun start(digitalKey: DigitalKey)

    fun getCccdValues(): Array<String> = arrayOf()

    fun getSupportedVersions(): Array<String?> = arrayOf()
}

package com.elririx.claysdk.api

import com.elririx.claysdk.api.error.ClayException

interface IClaySDK {

    /**
     * Returns public key to let Clay to encrypt
     */
    @Throws(ClayException::class)
    fun getPublicKey(): String

    /**
     * Sends the given digital key to a lock over BLE
     */
    @Throws(ClayException::class)
    fun sendDigitalKey(key: String, callback: IDigitalKeyCallback)

    /**
     * Initializes the Justin HCE service with the given digital key
     */
    @Throws(ClayException::class)
    fun initializeHCEService(key: String, callback: IDigitalKeyCallback)
}

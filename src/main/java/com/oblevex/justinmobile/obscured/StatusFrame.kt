/*
 * Wraps a frame of at least 5 bytes and reads fixed positions. Bytes 0–1 form the header checked
 * by hasValidHeader, byte 2 is the code, and byte 4 becomes StatusFlags, whose proximity decides
 * isNear.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.OpenForTesting

@OpenForTesting
open class StatusFrame(private val data: ByteArray) {
    //region Constructors
    init {
        if (data == null) throw IllegalArgumentException("Null argument")
        // Shorter arrays throw here, and parseManufacturerData turns that into null.
        if (data.size < 5) throw IllegalArgumentException("Invalid data length")
    }
    //endregion

    //region Methods
    fun hasValidHeader(): Boolean {
        return data[0] == 0x99.toByte() && data[1] == 1.toByte()
    }

    fun isNear(): Boolean {
        return getStatusFlags().getProximity() == StatusFlags.ProximityState.NEAR;
    }
    //endregion

    //region Getters/Setters
    fun getCode(): Byte {
        return data[2]
    }

    fun getStatusFlags(): StatusFlags {
        return StatusFlags(data[4])
    }
    //endregion
}

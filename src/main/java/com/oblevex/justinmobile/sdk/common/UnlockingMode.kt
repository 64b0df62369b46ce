/*
 * Maps each unlocking mode to a one-byte code and back again.
 */
package com.oblevex.justinmobile.sdk.common

public enum class UnlockingMode(public val type: Byte) {
    STANDARD_MODE(0x00.toByte()),
    OFFICE_MODE(0x01.toByte()),
    ;

    public companion object {
        /**
         * Scans the values in order; a byte matching no mode, such as 0x02, makes first throw
         * NoSuchElementException.
         */
        public fun fromInt(value: Byte): UnlockingMode {
            return UnlockingMode.values().first {
                it.type == value
            }
        }
    }
}

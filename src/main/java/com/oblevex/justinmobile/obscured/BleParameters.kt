package com.oblevex.justinmobile.obscured

/**
 * The protocol info characteristic of a lock, as hex: a header byte, the protocol version (2 bytes) and, from
 * [NfcVersion.VERSION_BLE_2] on, the device identifiers as TLVs.
 */
class BleParameters(data: String, version: NfcVersion) {
    /**
     * Throws StringIndexOutOfBoundsException when data is shorter than 6 hex chars; "010200" gives
     * header "01", version "0200" and no payload.
     */
    private val header: String = data.substring(0, 2)

    /** The protocol version the lock speaks, e.g. "0200". */
    val protocolVersion: String = data.substring(2, 6)

    val payload: DeviceIdentifiers? =
        if (data.length > 6) DeviceIdentifiers(HexCodec.decode(data.substring(6)), version) else null

    fun getHeader(): String {
        return header
    }
}

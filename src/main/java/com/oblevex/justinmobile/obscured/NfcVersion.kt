package com.oblevex.justinmobile.obscured

/**
 * Protocol versions of the NFC and BLE backends.
 */
enum class NfcVersion {
    VERSION_NFC_1, VERSION_NFC_2, VERSION_BLE_1, VERSION_BLE_2
}

/*
 * Extracts an installation id and, for TLV formats, a unit id from raw bytes according to the
 * NfcVersion, storing each as a hex string. NFC_1 takes the whole array, NFC_2 and BLE_2 decode
 * BER-TLV with different tag numbers, and BLE_1 leaves both null. Any parsing failure leaves the
 * constructor as an IllegalArgumentException.
 */
package com.oblevex.justinmobile.obscured

class DeviceIdentifiers(data: ByteArray?, version: NfcVersion) {
    private var installationId: String? = null
    private var unitId: String? = null

    init {
        runCatching {
            when (version) {
                NfcVersion.VERSION_NFC_1 -> {
                    // NFC_1 rejects null or any length other than 8, so a 7-byte array throws.
                    if (data == null || data.size != 8) {
                        throw IllegalArgumentException("Invalid installationId size, got ${data?.size} bytes")
                    }
                    installationId = data.toHexString()
                }

                NfcVersion.VERSION_NFC_2 -> {
                    data?.let { BerTlvCodec().parseAll(it) }?.let { tlvTags ->
                        val installationIdTlv = tlvTags.firstOrNull { tlv -> tlv.tag == 1L }?.value
                        // A missing tag is allowed and leaves the field null; a present value must
                        // be 8 bytes for the installation id and 4 for the unit id, and with
                        // duplicate tags only the first is used.
                        if (installationIdTlv?.size != null && installationIdTlv.size != 8) {
                            throw IllegalArgumentException("Invalid installationId size, got ${installationIdTlv.size} bytes")
                        }
                        installationId = installationIdTlv?.toHexString()
                        val unitIdTlv = tlvTags.firstOrNull { tlv -> tlv.tag == 2L }?.value
                        if (unitIdTlv?.size != null && unitIdTlv.size != 4) {
                            throw IllegalArgumentException("Invalid unitId size, got ${unitIdTlv.size} bytes")
                        }
                        unitId = unitIdTlv?.toHexString()
                    }
                }

                NfcVersion.VERSION_BLE_1 -> {
                    // do nothing
                }

                NfcVersion.VERSION_BLE_2 ->{
                    // Same checks as NFC_2, but the installation id is tag 0 and the unit id tag
                    // 1; null data leaves both ids null.
                    data?.let { BerTlvCodec().parseAll(it) }?.let { tlvTags ->
                        val installationIdTlv = tlvTags.firstOrNull { tlv -> tlv.tag == 0L }?.value
                        if (installationIdTlv?.size != null && installationIdTlv.size != 8) {
                            throw IllegalArgumentException("Invalid installationId size, got ${installationIdTlv.size} bytes")
                        }
                        installationId = installationIdTlv?.toHexString()
                        val unitIdTlv = tlvTags.firstOrNull { tlv -> tlv.tag == 1L }?.value
                        if (unitIdTlv?.size != null && unitIdTlv.size != 4) {
                            throw IllegalArgumentException("Invalid unitId size, got ${unitIdTlv.size} bytes")
                        }
                        unitId = unitIdTlv?.toHexString()
                    }
                }
            }
        }.onFailure {
            // Size errors are rethrown unchanged, while any other exception, such as one from
            // BerTlvCodec, is wrapped in an IllegalArgumentException.
            throw (it as? IllegalArgumentException) ?: IllegalArgumentException(it)
        }
    }

    fun getInstallationId(): String? {
        return installationId
    }

    fun getUnitId(): String? {
        return unitId
    }

}

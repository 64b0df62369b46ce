package com.elririx.claysdk.api.error

enum class ClayErrorCode (val value: Int) {


    CONNECTION_GENERAL(400),

    PROCESS_ALREADY_RUNNING(401),

    INCORRECT_DIGITAL_KEY_DATA(402),

    BLUETOOTH_NOT_SUPPORTED(403),  /* This device does not support Bluetooth */

    BLUETOOTH_FEATURE_NOT_ENABLED(404),

    BLUETOOTH_FEATURE_NOT_INITIALIZED (405),

    DISCONNECTED_GATT_SERVER(406),

    OPERATION_CANCELLED(407),

    NO_SERVICES_FOUND(409),

    TIMEOUT_REACHED(410),

    INVALID_SERVICE_CHARACTERISTICS(411),

    INVALID_PROTOCOL_VERSION(412),

    INVALID_DATA_RECEIVED(413),

    AUTHENTICATION_FAILED(414),

    BLUETOOTH_NOT_AUTHORIZED(415),

    BLUETOOTH_SCANNING(416),

    BLUETOOTH_SERVICE_NOT_FOUND(500),

    COARSE_LOCATION_PERMISSION_DENIED(501),

    COARSE_LOCATION_NOT_ENABLED(502),

    HCE_FEATURE_NOT_AVAILABLE(503),

    FINE_LOCATION_PERMISSION_DENIED(504),

    FINE_LOCATION_NOT_ENABLED(505),

    BLUETOOTH_SCAN_NOT_ENABLED(506),

    BLUETOOTH_CONNECT_NOT_ENABLED(507),


    /* SDK Internal Error */
    INTERNAL_ERROR(999),

    /* API Public key errors*/

    INVALID_API_PUBLIC_KEY(1000),

    EMPTY_API_PUBLIC_KEY(1001),

    /* API Private key errors */

    INVALID_PRIVATE_KEY(1002),

    PRIVATE_KEY_IS_NULL(1003),

    PRIVATE_KEY_IS_EMPTY(1004),

    /* Digital key errors */

    /* In this case, the base64-encoded string of the digital key is invalid. Just check if it's valid for encode-decode */
    INVALID_BASE64_DIGITAL_KEY(1005),

    /* In this case, once the Base64 decoding has been done, this digital key can't be fed to Justin. Some keys are just invalid */
    INVALID_DIGITAL_KEY(1006),

    /* This error will be thrown when you're having issue with the internal cryptographic engine which is trying to decrypt the Digital Key */
    DIGITAL_KEY_DECRYPT_FAILED(1007),

    JUSTIN_BLE_INITIALIZATION(1008);


    companion object {
        fun forInt(errorCode:Int): ClayErrorCode{
            for(value in ClayErrorCode.values()) {
                if(value.value == errorCode) return value
            }
            return INTERNAL_ERROR
        }

        fun message(errorCode: ClayErrorCode): String {

            return when(errorCode) {

                ClayErrorCode.INVALID_API_PUBLIC_KEY -> {
                    "API Public Key is invalid."
                }
                ClayErrorCode.INVALID_PRIVATE_KEY -> {
                    "API Private Key is invalid."
                }
                ClayErrorCode.PRIVATE_KEY_IS_EMPTY -> {
                    "API Private Key is empty."
                }
                ClayErrorCode.PRIVATE_KEY_IS_NULL -> {
                    "API Private Key is null."
                }
                ClayErrorCode.INTERNAL_ERROR -> {
                    "An internal error has occurred."
                }
                ClayErrorCode.EMPTY_API_PUBLIC_KEY -> {
                    "API Public Key is empty."
                }
                ClayErrorCode.INVALID_BASE64_DIGITAL_KEY -> {
                    "BASE-64 encoding is invalid."
                }
                ClayErrorCode.INVALID_DIGITAL_KEY -> {
                    "Invalid Digital Key."
                }
                ClayErrorCode.DIGITAL_KEY_DECRYPT_FAILED -> {
                    "Digital Key decryption error"
                }
                ClayErrorCode.JUSTIN_BLE_INITIALIZATION -> {
                    "Justin BLE couldn't be initialized. Please check if you're using all the necessary permissions"
                }
                else -> ""
            }
        }
    }

}

/*
 * Splits a raw Bluetooth advertising scan record into length-type-data structures and offers typed
 * readers over them. parseRecords walks the record once and returns a map from type code to
 * structure. Most companion readers first check the structure's type, then decode its private data
 * bytes into a name, UUID, transmit power, service UUID and payload, or a StatusFrame. Structures
 * are not changed after construction, so the readers can be called in any order.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.io.UnsupportedEncodingException

/**
 * length is the record's length byte, which also counts the type byte, so a structure built by
 * parseRecords holds length - 1 data bytes.
 */
internal class AdvertisingStructure(val length: Int, private val mType: Int, private val mData: ByteArray) {

    fun getTypeCode(): Int {
        // Masking keeps the code in 0–255 even when the constructor got a negative value, e.g. -1
        // becomes 255.
        return mType and 0xFF
    }

    override fun toString(): String {
        // Several codes share one label; any code not listed prints its number, e.g. 0x20 gives
        // "Unknown Structure: 32".
        return when (mType) {
            TYPE_FLAGS -> "Flags"
            TYPE_UUIDS_16_INCOMPLETE -> "UUIDs"
            TYPE_UUIDS_16_COMPLETE -> "UUIDs"
            TYPE_UUIDS_128_INCOMPLETE -> "UUIDs"
            TYPE_UUIDS_128_COMPLETE -> "UUIDs"
            TYPE_TX_POWER -> "Transmit Power"
            TYPE_COMPLETE_NAME -> "Name"
            TYPE_SHORT_NAME -> "Name"
            TYPE_MANUFACTURER_DATA -> "Manufacturer Specific Data"
            TYPE_SERVICE_DATA -> "Service Data"
            TYPE_CONNECTION_INTERVAL -> "Connect Interval"
            else -> "Unknown Structure: $mType"
        }

    }

    /**
     * The constants are the advertising type codes that the readers below compare against mType.
     */
    companion object AdvertisingParser {
        const val TYPE_FLAGS = 0x01
        const val TYPE_UUIDS_16_INCOMPLETE = 0x02
        const val TYPE_UUIDS_16_COMPLETE = 0x03
        const val TYPE_UUIDS_32_INCOMPLETE = 0x04
        const val TYPE_UUIDS_32_COMPLETE = 0x05
        const val TYPE_UUIDS_128_INCOMPLETE = 0x06
        const val TYPE_UUIDS_128_COMPLETE = 0x07
        const val TYPE_SHORT_NAME = 0x08
        const val TYPE_COMPLETE_NAME = 0x09
        const val TYPE_TX_POWER = 0x0A
        const val TYPE_CONNECTION_INTERVAL = 0x12
        const val TYPE_SERVICE_DATA = 0x16
        const val TYPE_MANUFACTURER_DATA = 0xFF

        /**
         * Only getLocalName logs through this.
         */
        private val logger: ILogger = LoggerFactory.getLogger(AdvertisingStructure::class.java)

        // Each record is [length][type][length - 1 bytes of data], keyed by type
        fun parseRecords(scanRecord: ByteArray):HashMap<Int, AdvertisingStructure> {
            // Keyed by type, so when a type repeats in the record, the later structure replaces
            // the earlier one.
            val result = HashMap<Int, AdvertisingStructure>()

            var i = 0
            while (i < scanRecord.size) {

                // Masked so length bytes of 0x80 and above count as 128–255 rather than as
                // negative numbers.
                val length = scanRecord[i++].toInt() and 0xFF
                // A zero length byte ends parsing, which also stops at trailing zero padding.
                if (length < 1) {
                    break
                }

                // i now points at the type byte, and the structure covers i until i + length. A
                // structure that runs past the end stops parsing, but the structures already read
                // are kept.
                if (i + length > scanRecord.size) {
                    break
                }

                val type = scanRecord[i++].toInt() and 0xFF
                // A type of 0 also ends parsing.
                if (type < 1) {
                    break
                }

                // Example record 02 01 06 03 03 AA FE: the first pass reads length 2 and type 1
                // with data [06], leaving i = 3. The second reads length 3 and type 3 with data
                // [AA FE], leaving i = 7, which ends the loop. A length of 1 gives an empty data
                // array.
                val data = scanRecord.copyOfRange(i, i + length - 1)
                i += length-1
                result[type] = AdvertisingStructure(length, type, data)
            }

            return result
        }

        fun decodeName(nameRecord: AdvertisingStructure): String {
            // Kotlin's String(ByteArray) decodes UTF-8. This does not check the type, so any
            // record's bytes are decoded.
            return String(nameRecord.mData)
        }

        fun getUuid128(serviceData: AdvertisingStructure): ByteArray? {
            // Only the complete 128-bit list is accepted; every other type, including the
            // incomplete list, gives null.
            if (serviceData.mType != TYPE_UUIDS_128_COMPLETE) {
                return null
            }

            var uuid = serviceData.mData.copyOf(serviceData.mData.size)
            // The returned copy holds the data bytes in reverse order, last byte first.
            uuid = uuid.reversedArray()
            return uuid
        }

        fun getTxPower(serviceData: AdvertisingStructure): Int {
            if (serviceData.mType != TYPE_TX_POWER) {
                throw IllegalArgumentException()
            }

            // The first byte is read as a signed value, so 0xF4 gives -12. The wrong type throws,
            // and empty data throws an index exception.
            return serviceData.mData[0].toInt()
        }

        // 16-bit service UUID stored little-endian in the first two data bytes
        fun getServiceUuid16(serviceData: AdvertisingStructure): Int {
            if (serviceData.mType != TYPE_SERVICE_DATA) {
                return -1
            }

            val data = serviceData.mData
            if (data.size < 2) {
                return -1
            }
            // Little-endian: data [0x0A, 0x18] gives 0x180A. Both a wrong type and fewer than two
            // bytes give -1.
            return ((data[1].toInt() and 0xFF) shl 8) + (data[0].toInt() and 0xFF)
        }

        fun getServicePayload(serviceData: AdvertisingStructure): ByteArray? {
            if (serviceData.mType != TYPE_SERVICE_DATA) {
                return null
            }

            val data = serviceData.mData
            if (data.size < 2) {
                return null
            }
            // Returns the bytes after the 2-byte UUID; exactly two data bytes give an empty array.
            return data.copyOfRange(2,data.size)
        }

        fun parseManufacturerData(serviceData: AdvertisingStructure): StatusFrame? {
            // StatusFrame rejects data shorter than 5 bytes with IllegalArgumentException, which
            // is swallowed below so the result is null.
            if ((serviceData.mType and 0xff) != TYPE_MANUFACTURER_DATA) {
                return null
            }

            val frameData = serviceData.mData.copyOf(serviceData.mData.size)
            var statusFrame: StatusFrame? = null
            try {
                statusFrame = StatusFrame(frameData)
            } catch (e: IllegalArgumentException) {
            }

            return statusFrame
        }

        fun getLocalName(advRecord: AdvertisingStructure): String? {
            return try {
                // UTF-8 decoding like decodeName, also without a type check. Failures are logged
                // and return null.
                String(advRecord.mData, Charsets.UTF_8)
            } catch (e: UnsupportedEncodingException) {
                logger.error("Unable to convert the complete local name to UTF-8", e)
                null
            } catch (e: IndexOutOfBoundsException) {
                logger.error("Error when reading complete local name", e)
                null
            }
        }
    }
}

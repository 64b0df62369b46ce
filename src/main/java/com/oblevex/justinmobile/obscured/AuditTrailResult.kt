package com.oblevex.justinmobile.obscured

import android.util.Base64
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.lang.System.arraycopy
import org.json.JSONObject

/**
 * Contains the relevant fields of the raw audit trail result
 *
 * @constructor
 * Gets the relevant fields of the raw results in audit trails tlvs
 */
class AuditTrailResult(
    rawData: ByteArray
) {
    private val logger: ILogger = LoggerFactory.getLogger(AuditTrailResult::class.java)

    private var opResult: Byte = 0
    val rawData: ByteArray
    private var payloadOne: ByteArray? = null
    private var payloadTwo: ByteArray? = null

    // We expect a rawData that contains the following bytes: [operationResult, Tlv(type, length, value), ...]
    init {
        // An empty rawData is emulated as [RESULT_NONE, 0]; data shorter than 4 bytes keeps only
        // the operation result followed by 0

        when {
            rawData.isEmpty() -> {
                opResult = RESULT_NONE
                this.rawData = byteArrayOf(RESULT_NONE, 0x00)
            }

            // Data of 1 to 3 bytes cannot hold a TLV after the result byte, so no payload is
            // parsed and buildResult() returns no audit trails.
            rawData.size < 4 -> {
                opResult = rawData[0]
                this.rawData = byteArrayOf(rawData[0], 0x00)
            }

            else -> {
                this.rawData = rawData
                opResult = rawData[0]
                // Drops the leading operation result byte, because the TLVs start right after it.
                val value = ByteArray(rawData.size - 1)
                arraycopy(rawData, 1, value, 0, value.size)

                // Parsing stops at the first malformed TLV, so only the TLVs before it are kept.
                val tlvs = BerTlvCodec().parseAll(value)
                tlvs.forEach {
                    // Only the tag number is compared, so class and encoding bits are ignored. A
                    // repeated tag overwrites the earlier value.
                    when (it.tag) {
                        1L -> payloadOne = it.value
                        2L -> payloadTwo = it.value
                    }
                }
            }
        }
    }

    // Combines payloadTwo + payloadOne to build the audit trails
    private fun combinePayloads(): ByteArray? {
        // Both payloads must be present, and payloadTwo comes first in the result.
        return if (payloadTwo != null && payloadOne != null) payloadTwo!!.concatBytes(payloadOne!!)
        else null
    }

    /**
     * Replaces the result byte parsed from rawData. This value is what buildResult() returns.
     */
    fun setOpResult(result: Byte) {
        opResult = result
    }

    // Builds the final audit trails JSON string encoded in base64 without line wraps
    fun buildResult(): JustinResult {
        var auditTrails: String? = null
        try {
            // The trails are Base64-encoded into the "data" field, and then the whole JSON text is
            // Base64-encoded again.
            val rawTrails = combinePayloads()
            if (rawTrails != null) {
                val jsonObject = JSONObject()
                jsonObject.put("data", Base64.encodeToString(rawTrails, Base64.NO_WRAP))
                jsonObject.put("version", "v1")
                auditTrails = Base64.encodeToString(
                    jsonObject.toString().toByteArray(charset("UTF-8")),
                    Base64.NO_WRAP
                )
            }
        } catch (e: Exception) {
            logger.error("Error parsing audit trail information")
        }
        // The operation result is returned even when the audit trails are null.
        return JustinResult(opResult, auditTrails)
    }

    companion object {
        const val RESULT_NONE: Byte = 0x00
        const val RESULT_SUCCESS: Byte = 0x01
        const val RESULT_ERROR: Byte = 0x02
    }
}

/*
 * Checks that an APDU is an ISO 7816-4 SELECT by AID command and maps the AID's last two bytes to
 * a known stack version. The invoke operator catches every failure, logs it and returns
 * STACK_UNKNOWN, so callers always get a value instead of an exception.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

internal class SelectAidParser {
    operator fun invoke(apdu: ByteArray): StackVersion = try {
        parseSelectAid(apdu)
    } catch(e: Exception) {
        logger.error("Error determining stack version: ${e.localizedMessage}")
        StackVersion.STACK_UNKNOWN
    }

    /**
     * The header must have class byte 0x00 and instruction 0xA4, compared as signed bytes.
     */
    private val expectedClass: Byte = 0x00
    private val expectedInstruction = 0xA4.toByte()

    private val logger = LoggerFactory.getLogger(SelectAidParser::class.java)

    private fun parseSelectAid(input: ByteArray): StackVersion {
        val parsedStackVersion: StackVersion = when {
            input.size < 5 -> throw RuntimeException("Invalid ISO-7816-4 packet length")
            input[0] != expectedClass -> throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet")
            input[1] != expectedInstruction -> throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet")
            input[2].toInt() != 0x04 -> throw RuntimeException("Invalid ISO-7816-4 SELECT_AID P1 byte")
            input[3].toInt() != 0x00 -> throw RuntimeException("Invalid ISO-7816-4 SELECT_AID P2 byte")
            // Lc is read unsigned, so values 0x80 to 0xFF count as 128 to 255 rather than negative
            // numbers. Zero is rejected.
            input[4].toUByte().toInt() < 0x01 -> throw RuntimeException("Invalid ISO-7816-4 SELECT_AID Lc byte")
            // The array must be exactly the 5 header bytes plus Lc data bytes. For example, Lc
            // 0x07 requires 12 bytes, and a trailing Le byte fails this check.
            input.size != input[4].toUByte().toInt() + 5 -> throw RuntimeException("Invalid ISO-7816-4 SELECT_AID packet length")
            // Compares the AID's final two bytes with what AidUtils.trailingBytes gives for each
            // known version, checking STACK_0100 before STACK_0200.
            extractVersionBytes(input).contentEquals(AidUtils.trailingBytes(StackVersion.STACK_0100.version)) -> StackVersion.STACK_0100.also {
                logger.debug("Select stack version is 0100")
            }

            extractVersionBytes(input).contentEquals(AidUtils.trailingBytes(StackVersion.STACK_0200.version)) -> StackVersion.STACK_0200.also {
                logger.debug("Select stack version is 0200")
            }

            else -> {
                logger.debug("Unknown stack version announced: ${ByteUtils.toHexString(extractVersionBytes(input))}")
                StackVersion.STACK_UNKNOWN
            }
        }

        return parsedStackVersion
    }

    /**
     * Since Lc is at least 1, the input holds at least 6 bytes, so this two-byte slice always lies
     * within the AID data.
     */
    private fun extractVersionBytes(aid: ByteArray): ByteArray = aid.sliceArray(aid.size - 2 until aid.size)
}

/*
 * Decodes one status byte into proximity, RF, message and link states by testing single bits with
 * BitFlagChecker; each getter only reads the byte, so call order doesn't matter.
 */
package com.oblevex.justinmobile.obscured

class StatusFlags(private val bits: Byte) {

    fun getProximity(): ProximityState {
        return if (BitFlagChecker.isBitSet(bits, 0)) {
            ProximityState.REMOTE
        } else {
            ProximityState.NEAR
        }
    }

    fun getRfState(): RfState {
        // Bits 4 and 5 together form a two-bit code; the only remaining combination, bit 5 set
        // with bit 4 clear, reaches else and yields RF3_LINK.
        return when {
            BitFlagChecker.isBitSet(bits, 4) && BitFlagChecker.isBitSet(bits, 5) -> RfState.RF3_LOST
            BitFlagChecker.isBitSet(bits, 4) && !BitFlagChecker.isBitSet(bits, 5) -> RfState.RF3_INI
            !BitFlagChecker.isBitSet(bits, 4) && !BitFlagChecker.isBitSet(bits, 5) -> RfState.RF3_OFF
            else -> RfState.RF3_LINK
        }
    }

    fun getMessageState(): MessageState {
        return if (BitFlagChecker.isBitSet(bits, 2)) {
            MessageState.WITH_MESSAGES
        } else {
            MessageState.NO_MESSAGES
        }
    }

    fun isLinkActive(): Boolean {
        return BitFlagChecker.isBitSet(bits, 1)
    }

    enum class ProximityState {
        NEAR, REMOTE
    }

    enum class RfState {
        RF3_OFF, RF3_INI, RF3_LINK, RF3_LOST
    }

    enum class MessageState {
        NO_MESSAGES, WITH_MESSAGES
    }
}

package com.oblevex.justinmobile.sdk.hce

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import com.oblevex.justinmobile.obscured.Backend
import com.oblevex.justinmobile.obscured.BackendStateStore
import com.oblevex.justinmobile.obscured.HceStackCoordinator
import com.oblevex.justinmobile.obscured.SelectAidParser
import com.oblevex.justinmobile.obscured.StackException
import com.oblevex.justinmobile.obscured.StackVersion
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * Host card emulation service answering the NFC reader for the JustIN AIDs (res/xml/apduservice.xml).
 *
 * Answers (ISO 7816-4 status words): SELECT AID of a known stack -> 90 00; SELECT of any other AID -> 6A 82;
 * JustIN commands after the SELECT -> the protocol stack's answer as it is; any error (no SELECT yet,
 * HCE backend not running, stack failure) -> 6F 00.
 */
open class JustinHceService : HostApduService() {
    private var coordinator: HceStackCoordinator? = null

    private val logger = LoggerFactory.getLogger(JustinHceService::class.java)

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray = try {
        if (!BackendStateStore.isRunning(Backend.HCE)) {
            throw StackException("HCE backend is not running")
        }
        if (isSelectAid(commandApdu)) {
            selectAid(commandApdu)
        } else {
            coordinator?.processApdu(commandApdu) ?: throw StackException("No JustIN AID selected")
        }
    } catch (e: Exception) {
        logger.error("JustinHceService error: ${e.localizedMessage}")
        byteArrayOf(0x6F, 0x00)
    }

    override fun onDeactivated(reason: Int) {
        logger.debug("JustinHceService deactivated, reason $reason")
        coordinator?.resetStack()
        coordinator = null
    }

    // CLA 00, INS A4 (SELECT), P1 04 (by name), P2 00
    private fun isSelectAid(apdu: ByteArray): Boolean =
        apdu.size >= 4 && apdu[0] == 0x00.toByte() && apdu[1] == 0xA4.toByte() && apdu[2] == 0x04.toByte() && apdu[3] == 0x00.toByte()

    private fun selectAid(apdu: ByteArray): ByteArray {
        coordinator?.resetStack()
        coordinator = null
        val stackVersion = SelectAidParser()(apdu)
        if (stackVersion == StackVersion.STACK_UNKNOWN) {
            logger.error("JustinHceService: unknown AID selected")
            return byteArrayOf(0x6A, 0x82.toByte())
        }
        coordinator = HceStackCoordinator(stackVersion, JustinHceBase.keyRetriever!!)
        return byteArrayOf(0x90.toByte(), 0x00)
    }
}

package com.oblevex.justinmobile.obscured

import android.os.Handler
import android.os.Looper

/**
 * Runs the JustIN Mobile Protocol for one session: each command goes to [JustinProtocolManager] and its answer
 * is returned. A failing command sets INVALID_DATA_RECEIVED (413) and is rethrown; once the answer to an accepted
 * CLOSE command has been handed back, [StackCallback.onProcessCompleted] is called on the main looper.
 */
internal class ProtocolStack(
    private val keyDataHandler: KeyDataHandler,
    private val stackCallback: StackCallback
) {
    private val protocolManager = JustinProtocolManager(keyDataHandler, stackCallback)

    fun process(apdu: ByteArray): ByteArray? {
        val response = try {
            protocolManager.handleCommand(apdu, secureSession = false)
        } catch (e: Exception) {
            keyDataHandler.setErrorCode(413)
            throw e
        }
        if (apdu[0] == CLOSE_COMMAND_VALUE && response.firstOrNull() == SUCCESS_CODE) {
            Handler(Looper.getMainLooper()).post { stackCallback.onProcessCompleted() }
        }
        return response
    }

    private companion object {
        const val CLOSE_COMMAND_VALUE: Byte = 0x01
        const val SUCCESS_CODE: Byte = 0x00
    }
}

/*
 * Bridges an HCE command exchange and the app's result callback. On creation it builds a
 * ProtocolStack only for STACK_0100 or STACK_0200, passing itself as both arguments, and
 * processApdu forwards each command to that stack. retrieveKey, reached through KeyDataHandler,
 * parses device identifiers, fetches the key and snapshots its hex data; setErrorCode records a
 * fallback code. onProcessCompleted then reads the key's audit tag and reports success, failure or
 * a key update through JustinHceBase.resultCallback, so nothing is reported unless retrieveKey
 * succeeded first.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.hce.JustinHceBase
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

internal open class HceStackCoordinator(
    private val stackVersion: StackVersion,
    private val keyRetriever: IInternalKeyRetriever
) : StackCallback, KeyDataHandler {

    private var protocolStack: ProtocolStack? = null
    /**
     * Reported through ErrorMapper when the key lacks the audit tag or its audit data is empty;
     * stays 400 unless setErrorCode changes it.
     */
    private var errorCode: Int = 400

    // Last used retrieve params, provided to the user callback when the digital key is updated
    private var retrieveParams: DigitalKeyRetrieveParams? = null
    /**
     * Both are set together in retrieveKey; keyHexData is the key's hex form at retrieval, which
     * notifyResult compares to detect changes.
     */
    private var digitalKey: DigitalKey? = null
    private var keyHexData: String? = null

    private val logger = LoggerFactory.getLogger(HceStackCoordinator::class.java)

    // region Initializers

    init {
        logger.debug("Initializing HceStackCoordinator layer")
        // Other versions leave protocolStack null, so every processApdu call throws
        // StackException.
        when (stackVersion) {
            StackVersion.STACK_0100, StackVersion.STACK_0200 -> {
                protocolStack = ProtocolStack(this, this)
                logger.debug("HceStackCoordinator booting JustIN Mobile Protocol v1")
            }

            StackVersion.STACK_UNKNOWN ->
                logger.error("HceStackCoordinator error: Unknown stack version")

            else -> {

            }
        }
        logger.debug("HceStackCoordinator layer initialized")
    }

    // endregion

    // region Public functions

    open fun processApdu(input: ByteArray): ByteArray {
        // The non-local return hands back the stack's reply; a missing stack and a null reply both
        // fall through to the exception.
        protocolStack?.let { stack -> stack.process(input)?.let { return it } }
        throw StackException("HceStackCoordinator error: NO stack initialized")
    }

    open fun resetStack() {
        // From here on processApdu throws StackException.
        protocolStack = null
    }

    // endregion

    // region StackCallback implementation

    override fun onProcessCompleted() {
        notifyResult()
    }

    // endregion

    // region Private functions

    private fun notifyResult() {
        // Without a key nothing is reported, not even a failure.
        val digitalKey = digitalKey ?: run {
            logger.debug(
                "HceStackCoordinator error: Process completed prior to obtaining a key"
            )
            return
        }

        // A missing audit tag is reported as a failure with the stored errorCode, before the
        // callback and retrieveParams checks.
        if (!digitalKey.containsKeyTag(KeyTagId(KeyTagIds.auditTagId()))) {
            logger.error("HceStackCoordinator error: Key doesn't contain no result nor audit data!")
            JustinHceBase.resultCallback?.onFailure(ErrorMapper.map(errorCode))
            return
        }

        val resultCallback = JustinHceBase.resultCallback ?: run {
            logger.error("HceStackCoordinator error: No user callback defined!")
            return
        }

        val rp = retrieveParams ?: run {
            logger.error("HceStackCoordinator error: Unlocking failed prior to selecting a key!")
            return
        }

        // The comparison ignores case; the update callback fires before the result callback, and
        // only when the callback implements DigitalKeyUpdateCallback.
        digitalKey.buildHexData().also { newHexData ->
            // Compare the HexData stored at retrieval with the current one
            if (!keyHexData.equals(newHexData, ignoreCase = true)) {
                // Notify the user callback that the digital key data changed
                if (resultCallback is DigitalKeyUpdateCallback)
                    resultCallback.onDigitalKeyUpdated(digitalKey, rp)
            }
        }

        val resultTagData = digitalKey.getKeyTag(KeyTagId(KeyTagIds.auditTagId()))?.data

        val processResult = if (resultTagData?.isNotEmpty() == true) {
            AuditTrailResult(resultTagData).buildResult()
        } else { // no result data: report the stored error code
            resultCallback.onFailure(ErrorMapper.map(errorCode))
            return
        }

        // REJECTED is still delivered through onSuccess; any other group goes to onFailure with
        // processResult.opResult mapped.
        when (OpResult.getGroup(processResult.opResult)) {
            OpResult.Group.ACCEPTED -> resultCallback.onSuccess(processResult)
            OpResult.Group.REJECTED -> resultCallback.onSuccess(processResult)
            else -> resultCallback.onFailure(ErrorMapper.map(processResult.opResult))
        }
    }

    // endregion

    // region KeyDataHandler implementation

    override fun getDigitalKey(): DigitalKey {
        throw UnsupportedOperationException("This version only supports rw keys")
    }

    override fun retrieveKey(data: ByteArray): Pair<DigitalKey, Boolean> {
        // The first byte of data is dropped before parsing; STACK_0100 yields the installation id
        // only, STACK_0200 adds the unit id, and any parsing failure becomes
        // UnsupportedOperationException.
        val retrieveParams = try {
            when (stackVersion) {
                StackVersion.STACK_0100 -> {
                    val deviceIdentifiers = DeviceIdentifiers(data.drop(1).toByteArray(), NfcVersion.VERSION_NFC_1)
                    DigitalKeyRetrieveParams(deviceIdentifiers.getInstallationId())
                }
                StackVersion.STACK_0200 -> {
                    val deviceIdentifiers = DeviceIdentifiers(data.drop(1).toByteArray(), NfcVersion.VERSION_NFC_2)
                    DigitalKeyRetrieveParams(deviceIdentifiers.getInstallationId(), deviceIdentifiers.getUnitId())
                }
                else -> {
                    // Null here makes the !! below throw, which surfaces as StackException.
                    null
                }
            }
        } catch(e: Throwable) {
            throw UnsupportedOperationException("This version only supports rw keys")
        }

        // Stored before retrieval, so it stays set even when retrieval fails.
        this.retrieveParams = retrieveParams
        this.digitalKey = try {
            keyRetriever.retrieve(retrieveParams!!)
        } catch (e: Throwable) {
            throw StackException("Cannot retrieve Key: KeyRetriever returned null")
        }

        // Snapshot taken right after retrieval; notifyResult compares it with the key's hex data
        // once processing completes.
        this.keyHexData = this.digitalKey!!.buildHexData()
        return Pair(digitalKey!!, JustinHceBase.isDigitalKeyInRWMode)
    }

    override fun setErrorCode(errorCode: Int) {
        this.errorCode = errorCode
    }

    // endregion

}

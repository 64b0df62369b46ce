/*
 * Runs the phone side of a byte-level reader protocol: each incoming packet is turned into a byte
 * response, and a two-state session (READY, CONNECTED) is kept. handleCommand identifies the
 * command from byte 0, checks it against the current state and its own validator, runs selectKey,
 * closeSession, readTag or writeTag, and encodes the resulting StatusCode as the first response
 * byte. The shared state is the selected digitalKey, the readWriteEnabled flag and currentState,
 * which the state machine moves on OnOpen and OnClose. Reads and writes check tag flags and
 * whether the session is secure, and writes to the audit tags are converted or merged before
 * storing.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

// Commands are: OPEN, CLOSE, READ TAG, WRITE TAG
// Status codes are: SUCCESS (0), GENERIC_ERROR(1), NOT_FOUND(2)
internal open class JustinProtocolManager(
    private val mStateCoordinator: KeyDataHandler,
    private val outputInstance: StackCallback
) {
    /**
     * Chosen by parseCommand from byte 0 of the packet, then matched against the session state in
     * handleCommand.
     */
    private enum class CommandType {
        Open,
        Close,
        ReadTag,
        WriteTag
    }

    /**
     * The code byte becomes byte 0 of every response, and for every command except a successful
     * read it is the whole response.
     */
    private enum class StatusCode(val code: Byte) {
        SUCCESS(0),
        GENERIC_ERROR(1),
        NOT_FOUND(2)
    }

    /**
     * Byte values compared against input[0]; the status constants carry the same values as the
     * StatusCode codes.
     */
    companion object {
        // Command values
        private const val OPEN_COMMAND_VALUE = 0x00.toByte()
        private const val CLOSE_COMMAND_VALUE = 0x01.toByte()
        private const val READ_TAG_COMMAND_VALUE = 0x02.toByte()
        private const val WRITE_TAG_COMMAND_VALUE = 0x03.toByte()

        private const val SUCCESS_CODE = 0x00.toByte()
        private const val GENERIC_ERROR_CODE = 0x01.toByte()
        private const val NOT_FOUND_CODE = 0x02.toByte()
    }

    private var logger: ILogger = LoggerFactory.getLogger(
        JustinProtocolManager::class.java
    )

    /**
     * Built in initialize, which init runs, so the !! uses in handleCommand rely on construction
     * having finished.
     */
    private var stateMachine: StateMachine<CurrentState>? = null
    /**
     * Passed to the state machine for every fire and register; handleCommand reads the session
     * state back through getState and casts it to JustINNFCState.
     */
    private var currentState : CurrentState? = null
    /**
     * Set by selectKey on OPEN or by initialize; while null, READ TAG, WRITE TAG, CLOSE and
     * getSessionKey throw StackException.
     */
    private var digitalKey: DigitalKey? = null
    /**
     * Taken from the second value returned by retrieveKey, or forced to true in initialize; when
     * false, writeTagData refuses writes to ordinary tags.
     */
    private var readWriteEnabled = false

    /**
     * initialize must run here so the state machine and currentState exist before the first
     * handleCommand call.
     */
    init {
        logger.debug("Initializing JustIN Mobile Protocol layer")
        initialize()
        logger.debug("JustIN Mobile Protocol layer initialized")
    }

    // Process a single command from the reader, and produce a response
    open fun handleCommand(input: ByteArray, secureSession: Boolean): ByteArray {
        // parseCommand runs before any state check and throws StackException for an empty packet
        // or unknown byte 0; only InvalidEventException is caught below, so that exception reaches
        // the caller.
        logger.debug("JustIN Mobile Protocol layer, identifying command for packet: ${input.bytesToHex()}")
        val command = parseCommand(input)
        val state = currentState!!.getState() as JustINNFCState
        return try {
            when (state) {
                JustINNFCState.READY -> {
                    // In READY only OPEN is accepted; any other command gets the single byte 0x01
                    // and fires no event.
                    if (command == CommandType.Open) {
                        logger.debug("JustIN Mobile Protocol layer, treating OPEN command: ${input.bytesToHex()}")
                        val validOpen = validateOpen(input)
                        // A valid OPEN answers with selectKey's status: [0x00] if a key was found,
                        // [0x02] if retrieveKey threw. An invalid OPEN, e.g. an 8-byte packet,
                        // answers [0x01], because toResponse drops the payload for non-success.
                        val response = if (validOpen == StatusCode.SUCCESS) {
                            openStatusResponse(selectKey(input))
                        } else {
                            toResponse(Pair(validOpen, byteArrayOf()))
                        }
                        logger.debug("JustIN Mobile Protocol layer, responding to OPEN command: ${response.bytesToHex()}")
                        // OnOpen is fired whatever status was built, so by the transitions in
                        // initialize the session moves to CONNECTED even after a failed OPEN.
                        stateMachine!!.fire(NfcEvent.OnOpen, currentState)
                        response
                    } else {
                        val response = openStatusResponse(StatusCode.GENERIC_ERROR)
                        logger.debug("JustIN Mobile Protocol layer, received something aside from OPEN when READY")
                        response
                    }
                }
                // A second OPEN while connected is refused with 0x01 and fires no event.
                JustINNFCState.CONNECTED -> {
                    when (command) {
                        CommandType.Open -> openStatusResponse(StatusCode.GENERIC_ERROR)
                        CommandType.Close -> {
                            logger.debug("JustIN Mobile Protocol layer, treating CLOSE command: ${input.bytesToHex()}")
                            val validClose = validateClose(input)
                            val response = if (validClose == StatusCode.SUCCESS) {
                                // closeSession throws StackException when no key is selected; in
                                // that case the OnClose below is never fired and the session stays
                                // CONNECTED.
                                statusResponse(closeSession(input))
                            } else {
                                statusResponse(validClose)
                            }
                            logger.debug("JustIN Mobile Protocol layer, responding to CLOSE command: ${response.bytesToHex()}")
                            // Fired after the response is built, returning the session to READY
                            // for both valid and invalid CLOSE packets.
                            stateMachine!!.fire(NfcEvent.OnClose, currentState)
                            response
                        }
                        CommandType.ReadTag -> {
                            logger.debug("JustIN Mobile Protocol layer, treating READ TAG command: ${input.bytesToHex()}")
                            val validRead = validateReadTag(input)
                            val response = if (validRead == StatusCode.SUCCESS) {
                                // Success yields 0x00 followed by the tag data, e.g. tag data
                                // [0xAA, 0xBB] gives [0x00, 0xAA, 0xBB]; a failed check gives just
                                // the status byte.
                                toResponse(readTag(input, secureSession))
                            } else {
                                toResponse(Pair(validRead, byteArrayOf(0)))
                            }
                            // copyOf(1) limits the log to the status byte, so tag contents are not
                            // written to the log.
                            logger.debug("JustIN Mobile Protocol layer, responding to READ TAG command with status: ${response.copyOf(1).bytesToHex()}")
                            response
                        }
                        CommandType.WriteTag -> {
                            logger.debug("JustIN Mobile Protocol layer, treating WRITE TAG command: ${input.bytesToHex()}")
                            // Any packet of two or more bytes passes; bytes from index 2 on are
                            // the data written.
                            val validWrite = validateWriteTag(input)
                            val response = if (validWrite == StatusCode.SUCCESS) {
                                writeStatusResponse(writeTag(input, secureSession))
                            } else {
                                writeStatusResponse(validWrite)
                            }
                            logger.debug("JustIN Mobile Protocol layer, responding to WRITE TAG command: ${response.bytesToHex()}")
                            response
                        }
                    }
                }
            }
        } catch (e: InvalidEventException) {
            // The event error is rethrown as StackException, with the text "null" when the
            // exception has no message.
            logger.error("Invalid event, logic violation: ${e.localizedMessage}")
            throw StackException(e.localizedMessage ?: "null")
        }
    }

    /**
     * retrieveKey receives the whole OPEN packet and returns the key plus the read/write
     * permission. Any exception clears the key and maps to NOT_FOUND, and readWriteEnabled then
     * keeps its previous value.
     */
    private fun selectKey(input: ByteArray) : StatusCode {
        try {
            val keyInfo = mStateCoordinator.retrieveKey(input)
            digitalKey = keyInfo.first
            readWriteEnabled = keyInfo.second
        } catch (e: Exception) {
            logger.debug("Failed processing OPEN Command: ${e.localizedMessage}")
            digitalKey = null
            return StatusCode.NOT_FOUND
        }
        return StatusCode.SUCCESS
    }

    /**
     * OPEN needs at least 9 bytes and has no upper bound; the extra bytes are left for retrieveKey
     * to interpret.
     */
    private fun validateOpen(input: ByteArray) : StatusCode {
        // Error if OPEN payload length is smaller than 9
        if (input.size < 9) {
            logger.debug("Invalid OPEN size")
            return StatusCode.GENERIC_ERROR
        }
        // Error if OPEN Command value (first byte) is not OPEN_COMMAND_VALUE
        if (input[0] != OPEN_COMMAND_VALUE) {
            logger.debug("Invalid OPEN Command value")
            return StatusCode.GENERIC_ERROR
        }
        return StatusCode.SUCCESS
    }

    /**
     * CLOSE is exactly the command byte plus one op result byte, which closeSession stores.
     */
    private fun validateClose(input: ByteArray) : StatusCode {
        // Error if CLOSE length is different than 2 bytes
        if (input.size != 2) {
            logger.debug("Invalid CLOSE size")
            return StatusCode.GENERIC_ERROR
        }
        // Error if CLOSE value is not CLOSE_COMMAND_VALUE
        if (input[0] != CLOSE_COMMAND_VALUE) {
            logger.debug("Invalid CLOSE Command value")
            return StatusCode.GENERIC_ERROR
        }
        return StatusCode.SUCCESS
    }

    /**
     * READ TAG is exactly the command byte plus one tag id byte.
     */
    private fun validateReadTag(input: ByteArray) : StatusCode {
        // Error if READ TAG length is different than 2 bytes
        if (input.size != 2) {
            logger.debug("Invalid READ TAG size")
            return StatusCode.GENERIC_ERROR
        }
        // Error if READ TAG value (first byte) is not READ_TAG_COMMAND_VALUE
        if (input[0] != READ_TAG_COMMAND_VALUE) {
            logger.debug("Invalid READ TAG Command value")
            return StatusCode.GENERIC_ERROR
        }
        return StatusCode.SUCCESS
    }

    private fun validateWriteTag(input: ByteArray) : StatusCode {
        // Error if WRITE TAG length is smaller than 2 bytes
        if (input.size < 2) {
            logger.debug("Invalid WRITE TAG size")
            return StatusCode.GENERIC_ERROR
        }
        // Error if WRITE TAG value (first byte) is not WRITE_TAG_COMMAND_VALUE
        if (input[0] != WRITE_TAG_COMMAND_VALUE) {
            logger.debug("Invalid WRITE TAG Command value")
            return StatusCode.GENERIC_ERROR
        }
        return StatusCode.SUCCESS
    }

    /**
     * Returns the data of the session key tag of the selected key; it also throws through
     * getKeyTagPayload when the key has no such tag.
     */
    open fun getSessionKey(): ByteArray {
        if (digitalKey == null)
            throw StackException("No key selected, cannot provide kN")
        return getKeyTagPayload()
    }

    /**
     * Transitions are READY to CONNECTED on OnOpen and CONNECTED back to READY on OnClose; there
     * are none for OnOpen in CONNECTED or OnClose in READY.
     */
    private fun initialize() {
        // Link each NFS state to its consequent based on a received event
        val states = StateMachineBuilder.from(JustINNFCState.READY)
            .withTransitions(
                StateMachineBuilder.on(NfcEvent.OnOpen).to(JustINNFCState.CONNECTED)
                    .then(
                        StateMachineBuilder.on(NfcEvent.OnClose).to(JustINNFCState.READY).then()
                    )
            )
        stateMachine = states.withListener(StateChangeListener())
        //Initialize state machine starting off as READY
        currentState = CurrentState()
        // The builder was started from READY, so this is the state in effect before any event.
        stateMachine!!.setInitialState(currentState)

        //Start as connected and indicate on digital key retrieved
        if (mStateCoordinator !is HceStackCoordinator) {
            stateMachine!!.register(NfcEvent.OnOpen, currentState)

            try {
                digitalKey = mStateCoordinator.getDigitalKey()
                readWriteEnabled = true
            } catch (e: Exception) {
                logger.debug("Failed retrieving Key: ${e.localizedMessage}")
                digitalKey = null
            }
        }
    }

    /**
     * The packet [0x04], for example, throws StackException instead of returning a type, and so
     * does an empty packet.
     */
    private fun parseCommand(input: ByteArray) : CommandType {
        if (input.isEmpty()) {
            throw StackException("Invalid JustIN Mobile Protocol Command size")
        }
        // The command type is always in position 0
        return when (input[0]) {
            OPEN_COMMAND_VALUE -> {
                logger.debug("JustIN Mobile Protocol layer, identified command OPEN for packet: ${input.bytesToHex()}")
                CommandType.Open
            }
            CLOSE_COMMAND_VALUE -> {
                logger.debug("JustIN Mobile Protocol layer, identified command CLOSE for packet: ${input.bytesToHex()}")
                CommandType.Close
            }
            READ_TAG_COMMAND_VALUE -> {
                logger.debug("JustIN Mobile Protocol layer, identified command READ TAG for packet: ${input.bytesToHex()}")
                CommandType.ReadTag
            }
            WRITE_TAG_COMMAND_VALUE -> {
                logger.debug("JustIN Mobile Protocol layer, identified command WRITE TAG for packet: ${input.bytesToHex()}")
                CommandType.WriteTag
            }
            else -> {
                throw StackException("Invalid JustIN Mobile Protocol Command Tag")
            }
        }
    }

    /**
     * The tag id is the single byte at index 1, which validateReadTag guarantees exists.
     */
    private fun readTag(input: ByteArray, secureSession: Boolean): Pair<StatusCode, ByteArray> {
        if (digitalKey == null) {
            throw StackException("No key is present or requested tag is not valid")
        }
        return readTagData(KeyTagId(byteArrayOf(input[1])), secureSession)
    }

    /**
     * Non-success returns only the status byte, e.g. NOT_FOUND gives [0x02]; success copies the
     * status and then the payload into one new array.
     */
    private fun toResponse(readResult: Pair<StatusCode, ByteArray>) : ByteArray {
        val status = byteArrayOf(readResult.first.code)
        if (readResult.first != StatusCode.SUCCESS) {
            return status
        }
        return ByteArray(status.size + readResult.second.size).apply {
            System.arraycopy(status, 0, this, 0, status.size)
            System.arraycopy(readResult.second, 0, this, status.size, readResult.second.size)
        }
    }

    /**
     * For [0x03, 0x10, 0xAA, 0xBB] the tag id is [0x10] and the data is [0xAA, 0xBB]; a two-byte
     * packet gives empty data.
     */
    private fun writeTag(input: ByteArray, secureSession: Boolean): StatusCode {
        if (digitalKey == null) {
            throw StackException("No key is present or requested tag is not valid")
        }
        val tagId = KeyTagId(byteArrayOf(input[1]))
        val data = input.copyOfRange(2, input.size)
        return writeTagData(tagId, data, secureSession)
    }

    /**
     * Returns SUCCESS even when storing the op result fails, because updateOpResult logs its
     * errors and does not throw them.
     */
    private fun closeSession(input: ByteArray): StatusCode {
        if (digitalKey == null) {
            throw StackException("No key is present")
        }
        if (input.size > 1) {
            updateOpResult(input[1])
        }
        return StatusCode.SUCCESS
    }

    /**
     * Encodes the write status as a one-byte response, in the same form as the open and close
     * encoders below.
     */
    private fun writeStatusResponse(status: StatusCode) : ByteArray {
        return byteArrayOf(status.code)
    }

    private fun openStatusResponse(status: StatusCode) : ByteArray {
        return byteArrayOf(status.code)
    }

    private fun statusResponse(status: StatusCode) : ByteArray {
        return byteArrayOf(status.code)
    }

    /**
     * A null result from getKeyTag is reported as an uninitialized key.
     */
    private fun getKeyTagPayload(): ByteArray {
        val tagId = KeyTagId(KeyTagIds.sessionKeyTagId())
        val tag = digitalKey?.getKeyTag(tagId) ?: throw StackException("Key wasn't initialized")
        return tag.data
    }

    /**
     * The checks run in order: a missing tag gives NOT_FOUND, and a restricted tag is returned
     * regardless of flags or session. A tag without READABLE gives NOT_FOUND, and an insecure
     * session without READ_WITHOUT_SECURITY gives GENERIC_ERROR. Each failure carries a [0]
     * payload that toResponse drops.
     */
    private fun readTagData(tagId: KeyTagId, secureSession: Boolean): Pair<StatusCode, ByteArray> {
        val key = digitalKey ?: throw StackException("Key wasn't initialized")
        logger.debug("JustIN Mobile Protocol layer (getTagData)")
        val tag = key.getKeyTag(tagId)
        if (tag == null) {
            logger.debug("JustIN Mobile Protocol layer (getTagData): Tag doesn't exist in key")
            return Pair(StatusCode.NOT_FOUND, byteArrayOf(0))
        }
        if (tag.isRestricted()) {
            logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.tagId.bytes.bytesToHex()}): Sending ${tag.name}")
            return Pair(StatusCode.SUCCESS, tag.data)
        }
        if (!tag.flags!!.contains(KeyTag.Flag.READABLE)) {
            logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.tagId.bytes.bytesToHex()}): Tag not readable")
            return Pair(StatusCode.NOT_FOUND, byteArrayOf(0))
        }
        if (!secureSession && !tag.flags.contains(KeyTag.Flag.READ_WITHOUT_SECURITY)) {
            logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.tagId.bytes.bytesToHex()}): READ_WITHOUT_SECURITY flag missing while not in a session")
            return Pair(StatusCode.GENERIC_ERROR, byteArrayOf(0))
        }
        logger.debug("JustIN Mobile Protocol layer (getTagData - ${tag.tagId.bytes.bytesToHex()}): Sending ${tag.name}")
        return Pair(StatusCode.SUCCESS, tag.data)
    }

    /**
     * Write checks run in the same order as reads, except that a restricted tag is refused with
     * GENERIC_ERROR here.
     */
    private fun writeTagData(tagId: KeyTagId, data: ByteArray, secureSession: Boolean) : StatusCode {
        val key = digitalKey ?: throw StackException("Key wasn't retrieved on initialization")
        logger.debug("JustIN Mobile Protocol layer (writeTagData)")
        val tag = key.getKeyTag(tagId)
        if (tag == null) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData): Invalid tagNum code")
            return StatusCode.NOT_FOUND
        }
        if (tag.isRestricted()) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.tagId.bytes.bytesToHex()}): Forbidden")
            return StatusCode.GENERIC_ERROR
        }
        if (!tag.flags!!.contains(KeyTag.Flag.WRITABLE)) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.tagId.bytes.bytesToHex()}): Tag not writable")
            return StatusCode.NOT_FOUND
        }
        if (!secureSession && !tag.flags.contains(KeyTag.Flag.WRITE_WITHOUT_SECURITY)) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.tagId.bytes.bytesToHex()}): WRITE_WITHOUT_SECURITY flag missing while not in a session")
            return StatusCode.GENERIC_ERROR
        }
        // The audit tag is merged before the readWriteEnabled check, so audit writes are accepted
        // even when read/write was not granted at OPEN.
        if (tag.tagId == KeyTagId(KeyTagIds.auditTagId())) {
            updateAudit(data)
            return StatusCode.SUCCESS
        }
        // Only the legacy audit tag is exempt from this check, and it goes on to the conversion
        // below.
        if (!readWriteEnabled && tagId != KeyTagId(KeyTagIds.legacyAuditTagId())) {
            logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.tagId.bytes.bytesToHex()}): R/W operation not enabled")
            return StatusCode.NOT_FOUND
        }
        logger.debug("JustIN Mobile Protocol layer (writeTagData - ${tag.tagId.bytes.bytesToHex()}): Got ${data.bytesToHex()}")
        // Legacy audit data is converted into the new audit format; any other tag has its data
        // replaced and is saved through updateKeyTag.
        when (tag.tagId) {
            KeyTagId(KeyTagIds.legacyAuditTagId()) -> {
                updateLegacyAudit(data)
            }
            KeyTagId(KeyTagIds.auditTagId()) -> {
                updateAudit(data)
            }
            else -> {
                tag.data = data
                key.updateKeyTag(tag)
            }
        }
        return StatusCode.SUCCESS
    }

    /**
     * Throws StackException on a wrong size or on any storage failure, a missing audit tag
     * included; writeTagData does not catch it, so it leaves handleCommand.
     */
    private fun updateLegacyAudit(auditData: ByteArray) {
        val key = digitalKey ?: throw StackException("Key wasn't retrieved on initialization")
        // Conversion of legacy audit to new audit

        // Check size
        if (auditData.size != 0x1d) {
            throw StackException("Invalid legacy audit size")
        }
        try {
            val auditTag = key.getKeyTag(KeyTagId(KeyTagIds.auditTagId()))!!
            val currentAuditData = auditTag.data

            // New tag length and value
            val tlv1 = Tlv(2L, auditData.copyOfRange(0, 0x0d))
            // 0x1d is 29 bytes: bytes 0 to 12 (0x0d bytes) become TLV tag 2, and the remaining 16
            // bytes become TLV tag 1.
            val tlv2 = Tlv(1L, auditData.copyOfRange(0x0d, auditData.size))
            // The existing byte 0 of the audit data, the op result slot written by updateOpResult,
            // is kept in front of the encoded TLVs; if the audit is empty, 0 is used.
            val updatedAuditData = AuditTrailResult(
                ByteUtils.prepend(
                    currentAuditData.getOrNull(0) ?: 0, BerTlvCodec().encodeTlvs(arrayListOf(tlv1, tlv2))
                )
            )
            auditTag.data = updatedAuditData.rawData
            key.updateKeyTag(auditTag)
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer, updateAudit: ${e.localizedMessage}")
            throw StackException("Legacy audit not stored")
        }
    }

    /**
     * Replaces the whole audit tag data with the payload, after it is passed through
     * AuditTrailResult; an empty payload and any storage failure both throw StackException.
     */
    private fun updateAudit(opResultAndReportData: ByteArray) {
        val key = digitalKey ?: throw StackException("Key wasn't retrieved on initialization")
        // Check we got everything
        if (opResultAndReportData.isEmpty()) {
            throw StackException("Invalid audit and opResult size")
        }
        try {
            val auditTag = key.getKeyTag(KeyTagId(KeyTagIds.auditTagId()))
            val audit = AuditTrailResult(opResultAndReportData)
            auditTag!!.data = audit.rawData
            key.updateKeyTag(auditTag)
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer, updateAudit: ${e.localizedMessage}")
            throw StackException("Audit not stored")
        }
    }

    /**
     * Byte 0 of the audit data holds the op result: an empty audit becomes [opResult], and
     * otherwise only byte 0 changes, e.g. [0x00, 0x11, 0x22] with 0x05 becomes [0x05, 0x11, 0x22].
     * Failures are only logged.
     */
    private fun updateOpResult(opResult: Byte) {
        val key = digitalKey ?: throw StackException("Key wasn't retrieved on initialization")
        try {
            val auditTag = key.getKeyTag(KeyTagId(KeyTagIds.auditTagId()))
            val currentAuditTrailResult =
                auditTag?.data
            if (currentAuditTrailResult?.isEmpty() == true) {
                auditTag!!.data = byteArrayOf(opResult)
            } else {
                // The array read from the tag is changed in place and then assigned back, so the
                // rest of the audit bytes are kept.
                currentAuditTrailResult!![0] = opResult
                auditTag!!.data = currentAuditTrailResult
            }
            key.updateKeyTag(auditTag!!)
            logger.debug("JustIN Mobile Protocol layer, updateOpResult set as ${opResult.toInt()}")
        } catch (e: Exception) {
            logger.error("JustIN Mobile Protocol layer,updateOpResult: ${e.localizedMessage}")
        }
    }

    /**
     * The two session states used by the transitions; both report the same label.
     */
    private enum class JustINNFCState : SspStateType {
        READY, CONNECTED;

        override fun getLabel(): String {
            return "nfs_state"
        }
    }

    /**
     * Its single instance is given to setInitialState, register and fire, and is the object whose
     * getState tells handleCommand the session state.
     */
    private inner class CurrentState : JustinBaseException()

    /**
     * OnOpen and OnClose are the only events fired; both report the same label.
     */
    private enum class NfcEvent : StateEvent {
        OnOpen, OnClose;

        override fun getLabel(): String {
            return "nfc_event"
        }
    }

}

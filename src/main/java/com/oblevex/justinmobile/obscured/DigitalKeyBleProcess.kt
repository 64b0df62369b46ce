/*
 * Runs a Bluetooth LE exchange that sends data from a DigitalKey to a peripheral and reports an
 * audit-trail result through a KeyRetrieveCallback. start registers a broadcast receiver and sends
 * the first event into a state machine. After that, broadcasts from the BLE service (descriptor
 * written, data available, disconnected) produce the next events, and each state that is entered
 * runs a handler that writes to a GATT characteristic. The receiver and the handlers share the
 * ScanSession, which holds the current state, the nonce read from the device and the parsed
 * result. onProcessOk, abort and stop all put the session back to IDLE, and abort acts only
 * outside IDLE, so one run reports its end once.
 */
package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

internal class DigitalKeyBleProcess(
    context: Context,
    justinBleService: JustinBleService,
    processCallback: KeyRetrieveCallback,
    justinProcessStatus: ProcessStatus
) : BaseBleProcess(context, justinBleService, justinProcessStatus) {

    /**
     * Created once in init by buildStateMachine. start restarts this same machine with the session
     * on every run.
     */
    private var stateMachine: StateMachine<ScanSession>? = null
    private val callback: KeyRetrieveCallback

    /**
     * Per-run data shared by the receiver and the state handlers. It is assigned after the
     * callback chain is built; this works because handlers read it only when events arrive, after
     * start.
     */
    private var session: ScanSession
    private val logger = LoggerFactory.getLogger(DigitalKeyBleProcess::class.java)
    
    /**
     * The machine must exist before buildCallbackChain attaches handlers to it, so these two calls
     * cannot swap.
     */
    init {
        this.callback = processCallback
        buildStateMachine()
        buildCallbackChain()
        session = ScanSession()
    }
    
    
    /**
     * Attaches a handler to each state as it is entered, and to the disconnect and
     * unexpectedResponse events. Each write handler expects exactly one supported GATT service.
     * Any other count, a missing key tag or a failed write sends disconnect, which goes through
     * onDisconnect to abort.
     */
    private fun buildCallbackChain() {
        val callbackChain = stateMachine
        callbackChain?.onState(
            ProcessEnums.ConnectionState.ENABLE_INDICATION
        ) { s ->
            logger.debug(String.format("CALLBACK RANDOM NONCE READ: %s", s?.nonce))
    
            val services = bleService.supportedGattServices
    
            // Null and more than one service both end the run.
            if (services == null || services.size != 1) {
                logger.debug("GATT services not found, disconnecting...")
                s?.sendEvent(ProcessEnums.ProtocolEvent.disconnect)
            } else {
                val characteristic =
                    services[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
    
                // Nothing else happens here on success; the descriptor-written broadcast later
                // sends writeIddAndAt from the receiver.
                if (bleService.enableCharacteristicIndication(
                        characteristic,
                        true
                    )
                ) {
                    logger.debug("INDICATION SUCCESSFULLY ENABLED")
                } else {
                    logger.debug("Impossible to enable indications, disconnecting...")
                    s?.sendEvent(ProcessEnums.ProtocolEvent.disconnect)
                }
            }
        }?.
        onState(
            ProcessEnums.ConnectionState.WRITE_IDD_AND_AT
        ) { s ->
            val services = bleService.supportedGattServices
            val iddAndAtTagId = KeyTagId(KeyTagIds.iddAndAt())
            // key is null after a finished run, so a stray entry into this state also leads to
            // disconnect.
            val iddAndAtTag: KeyTag? = key?.getKeyTag(iddAndAtTagId)
    
            if (services != null && services.size == 1 && iddAndAtTag != null) {
                val characteristic =
                    services[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
                
                // The tag bytes are sent with one marker byte in front.
                characteristic.setValue(
                    ByteUtils.prepend(
                        "02".toByte(),
                        iddAndAtTag.data
                    )
                )
    
                // On success the run waits for the device's data broadcast, which the receiver
                // checks while the state is still WRITE_IDD_AND_AT.
                if (!bleService.writeCharacteristic(characteristic)) {
                    s?.sendEvent(ProcessEnums.ProtocolEvent.disconnect)
                }
                logger.debug("WROTE IDD AND AT: ${s?.getState()?.getLabel()}")
            } else {
                s?.sendEvent(ProcessEnums.ProtocolEvent.disconnect)
            }
        }?.
        onState(
            ProcessEnums.ConnectionState.READ_RANDOM_NONCE
        ) { s ->
            requestSignedRandom(s)
        }?.
        onState(ProcessEnums.ConnectionState.WRITE_SIGNED_RANDOM) { s ->
            logger.debug("NOTIFICATION WROTE CALLBACK RECEIVED")
            val services = bleService.supportedGattServices
    
            // The nonce is stored by the receiver from the reply in WRITE_IDD_AND_AT; without it
            // there is nothing to encrypt.
            if (services == null || services.size != 1
                || s?.nonce == null
            ) {
                s?.sendEvent(ProcessEnums.ProtocolEvent.disconnect)
            } else {
                val characteristic =
                    services[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
    
                val encrKeyTagId = KeyTagId(KeyTagIds.encryption())
                val encryptionTag: KeyTag? = key?.getKeyTag(encrKeyTagId)
                if (encryptionTag != null) {
                    val encrKey: ByteArray = encryptionTag.data
                    // The nonce is kept as hex: the receiver keeps 32 hex characters, which decode
                    // to 16 bytes before AES-CBC encryption with the encryption tag's data as key.
                    val randomData: ByteArray = HexCodec.decode(s.nonce!!)
                    val encrData = AesCipher.encrypt(
                        randomData,
                        encrKey,
                        AesCipher.iv(),
                        AesCipher.Mode.CBC
                    )
                    // The ciphertext gets its own marker byte in front. The device's reply then
                    // arrives as a data broadcast while the state is WRITE_SIGNED_RANDOM.
                    characteristic.setValue(
                        ByteUtils.prepend("04".toByte(), encrData)
                    )
    
                    if (!bleService.writeCharacteristic(characteristic)) {
                        s.sendEvent(ProcessEnums.ProtocolEvent.disconnect)
                    }
                    logger.debug("ENCRYPTED RANDOM WROTE")
                } else {
                    s.sendEvent(ProcessEnums.ProtocolEvent.disconnect)
                }
            }
        }?.
        onState(ProcessEnums.ConnectionState.PROCESS_OK) { s ->
            onProcessOk(s)
        }?.
        onEvent(ProcessEnums.ProtocolEvent.disconnect) { s ->
            onDisconnect(s)
        }?.
        onEvent(ProcessEnums.ProtocolEvent.unexpectedResponse) { s ->
            onDisconnect(s)
        }
    }
    
    /**
     * Sets IDLE before reporting failure 406. A second disconnect, or a disconnect after
     * onProcessOk or stop, therefore reports nothing. The key is handed back only while active is
     * still set; a finished write or a GATT disconnect clears active before this point.
     */
    private fun abort() {
        if (session.getState() !== ProcessEnums.ConnectionState.IDLE) {
            session.setState(ProcessEnums.ConnectionState.IDLE)
            unregisterReceiver()
            callback.onFailure(
                JustinException(406),
                if (getIsActive()) key else null
            )
        }
    }

    private fun buildStateMachine() {
        // Keeps the existing machine if called again.
        if (stateMachine != null) {
            return
        }

        // Read through the nesting, enableIndication moves IDLE to ENABLE_INDICATION, then
        // writeIddAndAt leads to WRITE_IDD_AND_AT, writeIddAndAtAck to WRITE_SIGNED_RANDOM and
        // writeRandomSignedAck to PROCESS_OK. disconnect returns to IDLE from every later state,
        // and unexpectedResponse does so from WRITE_IDD_AND_AT and WRITE_SIGNED_RANDOM.
        stateMachine = StateMachineBuilder.from(ProcessEnums.ConnectionState.IDLE)
            .withTransitions(
                StateMachineBuilder.on(ProcessEnums.ProtocolEvent.enableIndication)
                    .to(ProcessEnums.ConnectionState.ENABLE_INDICATION)
                    .then(
                        StateMachineBuilder.on(ProcessEnums.ProtocolEvent.writeIddAndAt)
                            .to(ProcessEnums.ConnectionState.WRITE_IDD_AND_AT)
                            .then(
                                StateMachineBuilder.on(ProcessEnums.ProtocolEvent.writeIddAndAtAck)
                                    .to(ProcessEnums.ConnectionState.WRITE_SIGNED_RANDOM)
                                    .then(
                                        StateMachineBuilder.on(
                                            ProcessEnums.ProtocolEvent.writeRandomSignedAck
                                        )
                                            .to(ProcessEnums.ConnectionState.PROCESS_OK)
                                            .then(
                                                StateMachineBuilder.on(ProcessEnums.ProtocolEvent.disconnect)
                                                    .to(ProcessEnums.ConnectionState.IDLE)
                                            ),
                                        StateMachineBuilder.on(ProcessEnums.ProtocolEvent.unexpectedResponse)
                                            .to(ProcessEnums.ConnectionState.IDLE),
                                        StateMachineBuilder.on(ProcessEnums.ProtocolEvent.disconnect)
                                            .to(ProcessEnums.ConnectionState.IDLE)
                                    ),
                                StateMachineBuilder.on(ProcessEnums.ProtocolEvent.unexpectedResponse)
                                    .to(ProcessEnums.ConnectionState.IDLE),
                                StateMachineBuilder.on(ProcessEnums.ProtocolEvent.disconnect)
                                    .to(ProcessEnums.ConnectionState.IDLE)
                            ),
                        StateMachineBuilder.on(ProcessEnums.ProtocolEvent.disconnect)
                            .to(ProcessEnums.ConnectionState.IDLE)
                    )
            )
            .withListener(
                StateChangeListener()
            )
    }

    private fun registerReceiver() {
        // The receiver object is built once per instance and registered with the service's intent
        // filter; start calls unregisterReceiver just before this.
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
    
                    // A broadcast that arrives while the process is not marked running fails with
                    // 407 and is otherwise ignored.
                    if (!processStatus.isRunning) {
                        callback.onFailure(
                            JustinException(407), null
                        )
                        return
                    }
    
                    if (intent.action != null) {
                        when(intent.action) {
                            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                                val data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                                logger.debug("ACTION_DATA_AVAILABLE: $data when ${session.getState()}")
                                // The same data broadcast means different things by state: a nonce
                                // reply after IDD and AT, a status reply after the signed random.
                                if (session.getState() === ProcessEnums.ConnectionState.WRITE_IDD_AND_AT) {
                                    // A valid reply is exactly 34 hex characters: a two-character
                                    // marker, then 32 characters (16 bytes) kept as the nonce.
                                    if (data != null
                                        && data.length == 34
                                        && data.substring(0, 2) == "03"
                                    ) {
                                        session.nonce = data.substring(2)
                                        session.sendEvent(ProcessEnums.ProtocolEvent.writeIddAndAtAck)
                                    } else { // Invalid - Abort
                                        session.sendEvent(ProcessEnums.ProtocolEvent.unexpectedResponse)
                                    }
                                } else if (session.getState() === ProcessEnums.ConnectionState.WRITE_SIGNED_RANDOM) {
                                    // The nonce is taken and cleared at once, so it serves at most
                                    // one reply.
                                    val nonce: String? = session.nonce
                                    session.nonce = null
                                    if (data != null
                                        && !data.isEmpty()
                                        && data.length >= 4
                                        && data.substring(0, 2) == "05"
                                    ) {
                                        // Characters 2 and 3 are one status byte in hex; for data
                                        // "051A" stString is "1A" and stRaw is 0x1A.
                                        val stString = data.substring(2, 4)
    
                                        var stRaw: Byte? = null
                                        if (HexCodec.isHex(stString)) {
                                            stRaw = HexCodec.parseHex(stString)
                                        }
                                        if (stRaw == null) {
                                            session.sendEvent(ProcessEnums.ProtocolEvent.unexpectedResponse)
                                            return
                                        }
    
                                        var auditTrail: ByteArray? = null
                                        val auditsList: MutableList<Tlv> = mutableListOf()
                                        try {
                                            // Audit TLVs are parsed only when at least one more
                                            // byte pair follows the status. A parse error is
                                            // logged and leaves the trail as the status byte
                                            // alone.
                                            if (data.length >= 6) {
                                                val auditsHex: String = data.substring(4)
                                                val auditTlvs: List<Tlv> =
                                                    BerTlvCodec().parseAll(HexCodec.decode(auditsHex))
    
                                                for (tlv: Tlv in auditTlvs) {
                                                    // Only a tag 0x01 TLV of 16 bytes is kept, and only
                                                    // if the saved nonce has at least 26 hex characters.
                                                    // Its first 26 characters (13 bytes) become a tag
                                                    // 0x02 TLV. Each match appends both TLVs to
                                                    // auditsList and encodes the whole list again, so
                                                    // several matches add up.
                                                    if (tlv.tag == 0x01L && nonce != null
                                                        && nonce.length >= 26 &&
                                                        tlv.length == 16
                                                    ) {
                                                        val nonceHex = nonce.substring(0, 26)
                                                        val nonceBytes: ByteArray =
                                                            HexCodec.decode(nonceHex)
                                                        val nonceTlv = Tlv(0x02L, nonceBytes)
                                                        auditsList.add(tlv)
                                                        auditsList.add(nonceTlv)
                                                        auditTrail = BerTlvCodec().encodeTlvs(auditsList)
                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            logger.error("Error parsing audits: ${e.localizedMessage}")
                                        }
    
                                        // The status byte always comes first; with no matching
                                        // audit the trail is that single byte, for example [0x1A].
                                        if (auditTrail == null) {
                                            auditTrail = byteArrayOf(stRaw)
                                        } else {
                                            auditTrail =
                                                ByteUtils.prepend(
                                                    stRaw,
                                                    auditTrail
                                                )
                                        }
                                        session.auditTrailResult = (
                                            AuditTrailResult(
                                                auditTrail
                                            )
                                        )
                                        // Moves to PROCESS_OK, whose handler turns the stored
                                        // result into the callback.
                                        session.sendEvent(ProcessEnums.ProtocolEvent.writeRandomSignedAck)
                                    } else {
                                        // A wrong marker, or a reply shorter than four characters,
                                        // ends the run through unexpectedResponse and abort.
                                        session.sendEvent(ProcessEnums.ProtocolEvent.unexpectedResponse)
                                    }
                                }
                            }
    
                            "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                                // Once active is cleared, a later abort hands back no key.
                                active = false
                                logger.debug("ACTION_DATA_WRITE_FINISHED")
                            }
    
                            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> {
    
                                // Nothing other than mark as running
                                processStatus.isRunning = true
                            }
    
                            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                                logger.debug("ACTION_GATT_DISCONNECTED received")
                                processStatus.isRunning = false
                                active = false
                                // active is cleared first, so this failure carries no key; abort
                                // reports only if a run was still in progress.
                                abort()
                            }
    
                            "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" -> {
                                logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received")
                                // The descriptor write started in ENABLE_INDICATION has finished,
                                // and that moves the run on to writing IDD and AT.
                                session.sendEvent(ProcessEnums.ProtocolEvent.writeIddAndAt)
                            }
                        }
                    }
                }
            }
        }
    
        val filter = BleProcessFactory.createIntentFilter()
        ReceiverRegistrar.register(context, receiver, filter)
    }
    
    /**
     * Setting IDLE after the base stop makes a later disconnect broadcast do nothing in abort.
     */
    public override fun stop() {
        super.stop()
        session.setState(ProcessEnums.ConnectionState.IDLE)
    }

    /**
     * A single CCCD value, as a hex string, is given to the base process.
     */
    public override fun getCccdValues(): Array<String> {
        return arrayOf("0100")
    }

    /**
     * Takes the key and marks the process active, swaps the receiver for a fresh registration, and
     * clears the session data. It then restarts the machine from IDLE with this session and sends
     * enableIndication, which runs the ENABLE_INDICATION handler.
     */
    public override fun start(digitalKey: DigitalKey) {
        key = digitalKey
        active = true
        unregisterReceiver()
        registerReceiver()
        session.reset()
        session.setState(ProcessEnums.ConnectionState.IDLE)
        stateMachine?.start(
            true,
            session
        )
        session.sendEvent(ProcessEnums.ProtocolEvent.enableIndication)
    }

    private fun requestSignedRandom(m: ScanSession) {
        m.postEvent(ProcessEnums.ProtocolEvent.writeRandomSigned)
    }

    private fun onProcessOk(m: ScanSession) {
       logger.debug("ENTER PROCESS_OK")
       // A missing result gives a null group, which falls back to UNKNOWN_RESULT.
       val result = m.auditTrailResult?.buildResult()
       val group = result?.let { OpResult.getGroup(it.opResult) }
           ?: OpResult.Group.UNKNOWN_RESULT

       // ACCEPTED and REJECTED both count as a completed exchange and go to onSuccess with the
       // audit trail. Any other group goes to onFailure with an exception from ErrorMapper.
       if (group == OpResult.Group.ACCEPTED || group == OpResult.Group.REJECTED) {
           callback.onSuccess(
                    m.auditTrailResult!!
           )
        } else {
            val exception: JustinException = ErrorMapper.map(m.auditTrailResult?.buildResult()?.opResult)
            callback.onFailure(exception, null)
        }
        // Cleanup runs after the callback: the receiver is removed, the running flag is cleared
        // and the state goes to IDLE, so a later disconnect reports no second failure. Then the
        // key is dropped.
        this.unregisterReceiver()
        processStatus.isRunning = false
        session.setState(ProcessEnums.ConnectionState.IDLE)
        key = null
    }

    /**
     * Shared by the disconnect and unexpectedResponse events. abort decides whether to report, and
     * the key is dropped either way.
     */
    private fun onDisconnect(m: ScanSession) {
        abort()
        key = null
    }
}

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

    private var stateMachine: StateMachine<ScanSession>? = null
    private val callback: KeyRetrieveCallback

    private var session: ScanSession
    private val logger = LoggerFactory.getLogger(DigitalKeyBleProcess::class.java)
    
    init {
        this.callback = processCallback
        buildStateMachine()
        buildCallbackChain()
        session = ScanSession()
    }
    
    
    private fun buildCallbackChain() {
        val callbackChain = stateMachine
        callbackChain?.onState(
            ProcessEnums.ConnectionState.ENABLE_INDICATION
        ) { s ->
            logger.debug(String.format("CALLBACK RANDOM NONCE READ: %s", s?.getName()))
    
            val services = bleService.supportedGattServices
    
            if (services == null || services.size != 1) {
                logger.debug("GATT services not found, disconnecting...")
                s?.sendEvent(ProcessEnums.ProtocolEvent.disconnect)
            } else {
                val characteristic =
                    services[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
    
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
            val idKeyTagId = KeyTag2(KeyTagIds.iddAndAt())
            val a1Tag: KeyTag? = key?.getKeyTag(idKeyTagId)
    
            if (services != null && services.size == 1 && a1Tag != null) {
                val characteristic =
                    services[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
                
                characteristic.setValue(
                    ByteArrayUtil.prepend(
                        "02".toByte(),
                        a1Tag.bytes
                    )
                )
    
                if (!bleService.writeCharacteristic(characteristic)) {
                    s?.sendEvent(ProcessEnums.ProtocolEvent.disconnect)
                }
                logger.debug("WROTE IDD AND AT: ${s?.getState()?.label}")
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
    
            if (services == null || services.size != 1
                || s?.getName() == null
            ) {
                s?.sendEvent(ProcessEnums.ProtocolEvent.disconnect)
            } else {
                val characteristic =
                    services[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
    
                val encrKeyTagId = KeyTag2(KeyTagIds.encryption())
                val a2Tag: KeyTag? = key?.getKeyTag(encrKeyTagId)
                if (a2Tag != null) {
                    val encrKey: ByteArray = a2Tag.bytes
                    val randomData: ByteArray = HexCodec.toBytes(s.getName()!!)
                    val aes = AesCipher
                    val encrData = aes.encrypt(
                        randomData,
                        encrKey,
                        aes.iv(),
                        AesCipher.Mode.CBC
                    )
                    characteristic.setValue(
                        ByteArrayUtil.prepend("04".toByte(), encrData)
                    )
    
                    if (!bleService.writeCharacteristic(characteristic)) {
                        s.sendEvent(ProcessEnums.ProtocolEvent.disconnect)
                    }
                    logger.debug("ENCRYPTED RANDOM WROTE")
                }
            }
        }?.
        onState(ProcessEnums.ConnectionState.PROCESS_OK) { s ->
            onProcessOk(s)
        }?.
        onEvent(ProcessEnums.ProtocolEvent.disconnect) { s ->
            onDisconnect(s)
        }
    }
    
    private fun abort() {
        if (session.getState() !== ProcessEnums.ConnectionState.IDLE) {
            session.setState(ProcessEnums.ConnectionState.IDLE)
            unregisterReceiver()
            callback.onError(
                JustinException(406),
                if (isActive) key else null
            )
        }
    }

    private fun buildStateMachine() {
        if (stateMachine != null) {
            return
        }

        stateMachine = StateMachineBuilder.create(ProcessEnums.ConnectionState.IDLE)
            .withTransitions(
                StateMachineBuilder.on(ProcessEnums.ProtocolEvent.enableIndication)
                    .goTo(ProcessEnums.ConnectionState.ENABLE_INDICATION)
                    .withChildren(
                        StateMachineBuilder.on(ProcessEnums.ProtocolEvent.writeIddAndAt)
                            .goTo(ProcessEnums.ConnectionState.WRITE_IDD_AND_AT)
                            .withChildren(
                                StateMachineBuilder.on(ProcessEnums.ProtocolEvent.writeIddAndAtAck)
                                    .goTo(ProcessEnums.ConnectionState.WRITE_SIGNED_RANDOM)
                                    .withChildren(
                                        StateMachineBuilder.on(
                                            ProcessEnums.ProtocolEvent.writeRandomSignedAck
                                        )
                                            .goTo(ProcessEnums.ConnectionState.PROCESS_OK)
                                            .withChildren(
                                                StateMachineBuilder.on(ProcessEnums.ProtocolEvent.disconnect)
                                                    .goTo(ProcessEnums.ConnectionState.IDLE)
                                            ),
                                        StateMachineBuilder.on(ProcessEnums.ProtocolEvent.unexpectedResponse)
                                            .goTo(ProcessEnums.ConnectionState.IDLE),
                                        StateMachineBuilder.on(ProcessEnums.ProtocolEvent.disconnect)
                                            .goTo(ProcessEnums.ConnectionState.IDLE)
                                    ),
                                StateMachineBuilder.on(ProcessEnums.ProtocolEvent.disconnect)
                                    .goTo(ProcessEnums.ConnectionState.IDLE)
                            ),
                        StateMachineBuilder.on(ProcessEnums.ProtocolEvent.disconnect)
                            .goTo(ProcessEnums.ConnectionState.IDLE)
                    )
            )
            .withListener(
                StateChangeListener()
            )
    }

    private fun registerReceiver() {
        if (receiver == null) {
            setReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
    
                    if (!processStatus.isRunning) {
                        callback.onError(
                            JustinException(407)
                        )
                        return
                    }
    
                    if (intent.action != null) {
                        when(intent.action) {
                            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                                val data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                                logger.debug("ACTION_DATA_AVAILABLE: $data when ${session.getState()}")
                                if (session.getState() === ProcessEnums.ConnectionState.WRITE_IDD_AND_AT) {
                                    if (data != null
                                        && data.length == 34
                                        && data.substring(0, 2) == "03"
                                    ) {
                                        var name: String
                                        name = data.substring(2)
                                        session.setName(name)
                                        session.sendEvent(ProcessEnums.ProtocolEvent.writeIddAndAtAck)
                                    } else { // Invalid - Abort
                                        session.sendEvent(ProcessEnums.ProtocolEvent.unexpectedResponse)
                                    }
                                } else if (session.getState() === ProcessEnums.ConnectionState.WRITE_SIGNED_RANDOM) {
                                    val leafName: String? = session.getName()
                                    session.setName(null)
                                    if (data != null
                                        && !data.isEmpty()
                                        && data.length >= 4
                                        && data.substring(0, 2) == "05"
                                    ) {
                                        val stString = data.substring(2, 4)
    
                                        var stRaw: Byte? = null
                                        if (HexCodec.isHex(stString)) {
                                            stRaw = HexCodec.parseHex(stString)
                                        }
                                        if (stRaw == null) {
                                            return
                                        }
    
                                        var auditTrail: ByteArray? = null
                                        val auditsList: MutableList<Tlv> = mutableListOf()
                                        try {
                                            if (data.length >= 6) {
                                                val base64Audits: String = data.substring(4)
                                                val auditsMapFromBle: List<Tlv> =
                                                    TlvDecoder.parse(HexCodec.toBytes(base64Audits))
    
                                                for (tlv: Tlv in auditsMapFromBle) {
                                                    if (tlv.tag == 0x01L && leafName != null
                                                        && leafName.length >= 26 &&
                                                        tlv.length == 16
                                                    ) {
                                                        val b64name = leafName.substring(0, 26)
                                                        val resultStringRaw: ByteArray =
                                                            HexCodec.toBytes(b64name)
                                                        val leafNameTlv = Tlv(0x02L, resultStringRaw)
                                                        auditsList.add(tlv)
                                                        auditsList.add(leafNameTlv)
                                                        auditTrail = BerTlvCodec().encodeTlvs(auditsList)
                                                    }
                                                }
                                            }
                                        } catch (e: Exception) {
                                            logger.error("Error parsing audits: ${e.localizedMessage}")
                                        }
    
                                        if (auditTrail == null) {
                                            auditTrail = byteArrayOf(stRaw)
                                        } else {
                                            auditTrail =
                                                ByteArrayUtil.prepend(
                                                    stRaw,
                                                    auditTrail
                                                )
                                        }
                                        session.setConnection(
                                            AuditTrailResult(
                                                auditTrail
                                            )
                                        )
                                        session.sendEvent(ProcessEnums.ProtocolEvent.writeRandomSignedAck)
                                    }
                                }
                            }
    
                            "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                                setActive(false)
                                logger.debug("ACTION_DATA_WRITE_FINISHED")
                            }
    
                            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> {
    
                                // Nothing other than mark as running
                                processStatus.setRunning(true)
                            }
    
                            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                                logger.debug("ACTION_GATT_DISCONNECTED received")
                                processStatus.setRunning(false)
                                setActive(false)
                                abort()
                            }
    
                            "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" -> {
                                logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received")
                                session.sendEvent(ProcessEnums.ProtocolEvent.writeIddAndAt)
                            }
                        }
                    }
                }
            })
        }
    
        val filter = IntentFilterFactory.create()
        ReceiverRegistrar.register(context, receiver, filter)
    }
    
    public override fun stop() {
        super.stop()
        session.setState(ProcessEnums.ConnectionState.IDLE)
    }

    public override fun getCccdValues(): Array<String> {
        return arrayOf("0100")
    }

    public override fun start(digitalKey: DigitalKey) {
        setKey(digitalKey)
        setActive(true)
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
       val result = m.connection?.buildResult()
       val group = result?.let { OpResult.getGroup(it.opResult) }
           ?: OpResult.Group.UNKNOWN_RESULT

       if (group == OpResult.Group.ACCEPTED || group == OpResult.Group.REJECTED) {
           callback.onResult(
                    m.connection!!
           )
        } else {
            val exception: JustinException = ErrorMapper.map(m.connection?.buildResult()?.opResult)
            callback.onError(exception)
        }
        this.unregisterReceiver()
        processStatus.setReady(false)
        session.setState(ProcessEnums.ConnectionState.IDLE)
        setKey(null)
    }

    private fun onDisconnect(m: ScanSession) {
        abort()
        setKey(null)
    }
}

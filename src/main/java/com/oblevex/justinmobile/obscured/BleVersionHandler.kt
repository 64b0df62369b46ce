/*
 * Runs the opening BLE handshake with a device through a state machine: once GATT services are
 * discovered, it writes an activation value to one characteristic and then reads a version
 * characteristic. It parses the reply, checks its header and protocol version, retrieves a digital
 * key and hands off to a version-specific process. BLE service broadcasts reach handleIntent,
 * which turns them into protocol events. registerStates binds each state to the method run on
 * entering it, and buildStateMachine defines the allowed transitions. Any failure event leads back
 * to IDLE, where handleError finishes with the stored error or a default. stateMachine must
 * already exist when registerStates runs, since it is dereferenced with !!.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.obscured.ProcessEnums.ConnectionState
import com.oblevex.justinmobile.obscured.ProcessEnums.ProtocolEvent
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

class BleVersionHandler(
    context: Context,
    justinBleService: JustinBleService,
    justinBluetoothDevice: ScannedDevice
) : BleConnectionBase(context, justinBleService, justinBluetoothDevice) {

    private val logger: ILogger = LoggerFactory.getLogger(BleVersionHandler::class.java)

    /**
     * Entry action of WRITE_APP_PROTOCOL, which needs exactly one supported GATT service. It
     * writes a BER-TLV encoding of a single tag-0 entry whose value is the byte 1, but only queues
     * the write. Completion arrives later as ACTION_DATA_WRITE_FINISHED, which moves the machine
     * to READ_PROTOCOL_INFO. A wrong service count disconnects without setting an error, so
     * handleError reports 400 unless an earlier error is stored.
     */
    private fun activateSbaps(stateContext: StateContext) {
        val gattServices = bleService.supportedGattServices
        if (gattServices != null && gattServices.size == 1) {
            val characteristic: BluetoothGattCharacteristic =
                gattServices[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
            characteristic.setValue(BerTlvCodec().encodeTlvs(listOf(Tlv(0L, byteArrayOf(1)))))
            // A false return means the request was not accepted and no write-finished intent will
            // follow, so the machine is sent straight to IDLE.
            val requested = bleService.writeCharacteristic(characteristic)
            if (!requested) {
                logger.debug("Write failed, calling disconnect")
                stateContext.sendEvent(ProtocolEvent.disconnect)
                return
            }
            logger.debug("SBAPS successfully activated: JustIN Mobile")
        } else {
            stateContext.sendEvent(ProtocolEvent.disconnect)
        }
    }

    /**
     * Entry action of READ_PROTOCOL_INFO, which only requests the read; the value comes back as
     * ACTION_DATA_AVAILABLE. Unlike activateSbaps, a wrong service count stores 409, and
     * handleError passes the current digitalKey along with it.
     */
    private fun readVersionInfo(stateContext: StateContext) {
        val gattServices = bleService.supportedGattServices
        if (gattServices != null && gattServices.size == 1) {
            val characteristic: BluetoothGattCharacteristic =
                gattServices[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
            val requested = bleService.readCharacteristic(characteristic)
            if (!requested) {
                logger.debug("Read failed, calling disconnect")
                stateContext.sendEvent(ProtocolEvent.disconnect)
                return
            }
            logger.debug("Version info successfully read")
        } else {
            stateContext.error = JustinException(409)
            stateContext.sendEvent(ProtocolEvent.disconnect)
        }
    }

    override fun handleIntent(intent: Intent) {
        // Intents without an action are ignored.
        val action = intent.action ?: return
        when (action) {
            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> processStatus.isConnected = true

            "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
                // Discovery only counts when the process is running and a connected intent has
                // already been seen; otherwise it is only logged and the handshake does not start.
                if (processStatus.isRunning && processStatus.isConnected) {
                    logger.info("\u04ff Connected with services, elapsed: ${TimeTracker.elapsedSeconds()} sec")

                    logger.debug("Triggering connectedWithServices when: ${stateContext.getState()?.getLabel()}")
                    stateContext.sendEvent(ProtocolEvent.connectedWithServices)
                } else {
                    logger.warn("Triggered connectedWithServices when running: ${processStatus.isRunning} and connected: ${processStatus.isConnected}")
                }
            }

            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                processStatus.isConnected = false
                // A disconnect outside IDLE is reported as 406; in IDLE only the connected flag is
                // cleared.
                if (stateContext.getState() != ConnectionState.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    stateContext.error = JustinException(406)
                    stateContext.sendEvent(ProtocolEvent.disconnect)
                }
            }

            "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                // Write completions only advance the handshake while waiting for the activation
                // write.
                if (stateContext.getState() == ConnectionState.WRITE_APP_PROTOCOL) {
                    stateContext.sendEvent(ProtocolEvent.readProtocolInfo)
                }
            }

            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                val receivedPayload = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                logger.debug("Received data: ${receivedPayload ?: "nulls"}")

                // Data arriving in any other state is logged only.
                if (stateContext.getState() == ConnectionState.READ_PROTOCOL_INFO) {
                    // A null payload or one shorter than 6 characters is rejected; for example, a
                    // 4-character reply leads to unexpectedResponse.
                    if (receivedPayload?.length != null && receivedPayload.length >= 6) {
                        // Exceptions from parsing become unexpectedResponse. A parsed reply is
                        // stored before the header check, so handleProtocolVersion can read it
                        // later.
                        runCatching {
                            BleParameters(
                                receivedPayload,
                                NfcVersion.VERSION_BLE_2
                            )
                        }.onFailure {
                            stateContext.sendEvent(ProtocolEvent.unexpectedResponse)
                        }.getOrNull()?.let { param ->
                            stateContext.response = param
                            // The header must equal "01" exactly for the version to be handled.
                            if (param.getHeader().compareTo("01") == 0) {
                                stateContext.sendEvent(ProtocolEvent.receivedProtocolInfo)
                            } else {
                                stateContext.sendEvent(ProtocolEvent.unexpectedResponse)
                            }
                        }
                    } else {
                        stateContext.sendEvent(ProtocolEvent.unexpectedResponse)
                    }
                }
            }
        }
    }

    override fun registerStates() {
        // Each onState lambda is the entry action for its state. The IDLE handlers route both
        // disconnect and unexpectedResponse to handleError.
        stateMachine!!.apply {
            // Start point
            onState(ConnectionState.IDLE) { }
                .onEvent(ProtocolEvent.disconnect) { handleError() }
                .onEvent(ProtocolEvent.unexpectedResponse) { handleError() }
                .onState(ConnectionState.CONNECTING) { }
                .onState(ConnectionState.CONNECTED_WITH_SERVICES) { stateContext ->
                    onServicesDiscovered(
                        stateContext
                    )
                }
                .onState(ConnectionState.WRITE_APP_PROTOCOL) { stateContext ->
                    activateSbaps(
                        stateContext
                    )
                }
                .onState(ConnectionState.READ_PROTOCOL_INFO) { stateContext ->
                    readVersionInfo(
                        stateContext
                    )
                }
                .onState(ConnectionState.HANDLE_PROTOCOL_VERSION) { stateContext ->
                    handleProtocolVersion(
                        stateContext
                    )
                }
        }
    }

    override fun buildStateMachine() {
        // Returns early if a machine already exists, so repeated calls keep the same one.
        stateMachine?.let { return }

        // The transitions form a chain IDLE, CONNECTED_WITH_SERVICES, WRITE_APP_PROTOCOL,
        // READ_PROTOCOL_INFO, HANDLE_PROTOCOL_VERSION. disconnect leads back to IDLE from the last
        // three states, and unexpectedResponse only from READ_PROTOCOL_INFO.
        stateMachine = (
            StateMachineBuilder.from(ConnectionState.IDLE)
                .withTransitions(
                    StateMachineBuilder.on(ProtocolEvent.connectedWithServices)
                        .to(ConnectionState.CONNECTED_WITH_SERVICES)
                        .then(
                            StateMachineBuilder.on(ProtocolEvent.writeAppProtocol)
                                .to(ConnectionState.WRITE_APP_PROTOCOL)
                                .then(
                                    StateMachineBuilder.on(ProtocolEvent.readProtocolInfo)
                                        .to(ConnectionState.READ_PROTOCOL_INFO)
                                        .then(
                                            StateMachineBuilder.on(ProtocolEvent.receivedProtocolInfo)
                                                .to(ConnectionState.HANDLE_PROTOCOL_VERSION)
                                                .then(
                                                    StateMachineBuilder.on(ProtocolEvent.disconnect)
                                                        .to(ConnectionState.IDLE)
                                                ),
                                            StateMachineBuilder.on(ProtocolEvent.unexpectedResponse)
                                                .to(ConnectionState.IDLE),
                                            StateMachineBuilder.on(ProtocolEvent.disconnect)
                                                .to(ConnectionState.IDLE)
                                        ),
                                    StateMachineBuilder.on(ProtocolEvent.disconnect)
                                        .to(ConnectionState.IDLE)
                                )
                        )
                ).build(ErrorPolicy())
        )
    }

    /**
     * Entry action of CONNECTED_WITH_SERVICES; it posts writeAppProtocol at once, so the machine
     * moves on to WRITE_APP_PROTOCOL.
     */
    @Throws(StateException::class)
    private fun onServicesDiscovered(stateContext: StateContext) {
        logger.debug("onServicesDiscovered")
        stateContext.postEvent(ProtocolEvent.writeAppProtocol)
    }

    /**
     * Finishes with the stored error. The digitalKey is kept for 409 always, and for 406 only when
     * bleProcess reports itself active; any other code passes null. For example, a GATT disconnect
     * while a process is active reports 406 with the current key. With no stored error, it reports
     * 400.
     */
    private fun handleError() {
        if (stateContext.error != null) {
            val digitalKey = when (stateContext.error!!.errorCode) {
                409 -> digitalKey
                406 -> if (bleProcess?.getIsActive() == true) digitalKey else null
                else -> null
            }
            finishWithError(stateContext.error!!, true, digitalKey)
        } else {
            finishWithError(JustinException(400), true)
        }
    }

    /**
     * Entry action of HANDLE_PROTOCOL_VERSION. It rechecks the service count, then validates the
     * version from the stored reply in this.stateContext. It then retrieves a key using the
     * installation and unit ids from the reply's payload, and creates and starts the matching
     * process.
     */
    private fun handleProtocolVersion(stateContext: StateContext) {
        val gattServices = bleService.supportedGattServices
        if (gattServices == null || gattServices.size != 1) {
            stateContext.error = JustinException(409)
            stateContext.sendEvent(ProtocolEvent.disconnect)
            return
        }

        logger.debug("Handle protocol version. Device version: ${this.stateContext.response?.protocolVersion}")
        prepareConnection()

        // The "!= false" test is true when the reply or its version is null or the version is
        // empty. A missing version therefore takes the 412 path before isSupportedVersion is
        // reached.
        if (this.stateContext.response?.protocolVersion?.isEmpty() != false || !BleProcessFactory.isSupportedVersion(
                this.stateContext.response!!.protocolVersion
            )
        ) {
            logger.debug("Error managing received version")
            val error: JustinException = JustinException(412)
            stateContext.error = error
            logger.warn(error.message ?: "null")
            stateContext.sendEvent(ProtocolEvent.disconnect)

        } else {
            logger.debug("Finished Bluetooth Low Energy initialization")
            digitalKey = this.stateContext.response?.let {
                keyRetrieveCallback.retrieveKey(
                    DigitalKeyRetrieveParams(
                        it.payload?.getInstallationId(),
                        it.payload?.getUnitId()
                    )
                )
            }

            // A null key stores 402 and disconnects before any process is created.
            if (digitalKey == null) {
                logger.debug("Got null digital key")
                stateContext.error = JustinException(402)
                stateContext.sendEvent(ProtocolEvent.disconnect)
                return
            }

            bleProcess = BleProcessFactory.createProcess(
                this.stateContext.response!!.protocolVersion,
                context,
                bleService,
                keyRetrieveCallback,
                processStatus
            )

            // No process for this version: disconnects without storing an error here.
            if (bleProcess == null) {
                stateContext.sendEvent(ProtocolEvent.disconnect)
                return
            }

            // The started process takes over, and this machine stays in HANDLE_PROTOCOL_VERSION
            // until a disconnect.
            bleProcess!!.start(digitalKey!!)
        }
    }

}

package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.obscured.BleProtocol.ConnectionState
import com.oblevex.justinmobile.obscured.BleProtocol.ProtocolEvent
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

    private fun activateSbaps(stateContext: StateContext) {
        val gattServices = bleService.supportedGattServices
        if (gattServices != null && gattServices.size == 1) {
            val vdata: BluetoothGattCharacteristic =
                gattServices[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
            vdata.setValue(TlvDecoder.encode(listOf(Tlv(0L, byteArrayOf(1)))))
            val err = bleService.writeCharacteristic(vdata)
            if (!err) {
                logger.debug("Write failed, calling disconnect")
                stateContext.sendEvent(ProtocolEvent.disconnect)
                return
            }
            logger.debug("SBAPS successfully activated: JustIN Mobile")
        } else {
            stateContext.sendEvent(ProtocolEvent.disconnect)
        }
    }

    private fun readVersionInfo(stateContext: StateContext) {
        val gattServices = bleService.supportedGattServices
        if (gattServices != null && gattServices.size == 1) {
            val vdata: BluetoothGattCharacteristic =
                gattServices[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
            val err = bleService.readCharacteristic(vdata)
            if (!err) {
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
        val action = intent.action ?: return
        when (action) {
            "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> processStatus.setConnected(true)

            "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
                if (processStatus.isRunning && processStatus.isConnected) {
                    logger.info("\u04ff Connected with services, elapsed: ${TimeTracker.elapsedSeconds} sec")

                    logger.debug("Triggering connectedWithServices when: ${stateContext.state.label}")
                    stateContext.sendEvent(ProtocolEvent.connectedWithServices)
                } else {
                    logger.warn("Triggered connectedWithServices when running: ${processStatus.isRunning} and connected: ${processStatus.isConnected}")
                }
            }

            "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                processStatus.setConnected(false)
                if (stateContext.state != ConnectionState.IDLE) {
                    logger.debug("ACTION_GATT_DISCONNECTED received")
                    stateContext.error = JustinException(406)
                    stateContext.sendEvent(ProtocolEvent.disconnect)
                }
            }

            "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                if (stateContext.state == ConnectionState.WRITE_APP_PROTOCOL) {
                    stateContext.sendEvent(ProtocolEvent.readProtocolInfo)
                }
            }

            "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                val receivedPayload = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                logger.debug("Received data: ${receivedPayload ?: "nulls"}")

                if (stateContext.state == ConnectionState.READ_PROTOCOL_INFO) {
                    if (receivedPayload?.length != null && receivedPayload.length >= 6) {
                        runCatching {
                            BleParameters(
                                receivedPayload,
                                BleProtocolVersion.VERSION_BLE_2
                            )
                        }.onFailure {
                            stateContext.sendEvent(ProtocolEvent.unexpectedResponse)
                        }.getOrNull()?.let { param ->
                            stateContext.response = param
                            if (param.getHeader().compareTo("01") == 0) {
                                stateContext.sendEvent(ProtocolEvent.receivedProtocolInfo)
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
        stateMachine!!.apply {
            // Start point
            on(ConnectionState.IDLE) { }
                .on(ProtocolEvent.disconnect) { handleError() }
                .onState(ConnectionState.CONNECTING) { }
                .on(ConnectionState.CONNECTED_WITH_SERVICES) { stateContext ->
                    onServicesDiscovered(
                        stateContext
                    )
                }
                .on(ConnectionState.WRITE_APP_PROTOCOL) { stateContext ->
                    activateSbaps(
                        stateContext
                    )
                }
                .on(ConnectionState.READ_PROTOCOL_INFO) { stateContext ->
                    readVersionInfo(
                        stateContext
                    )
                }
                .on(ConnectionState.HANDLE_PROTOCOL_VERSION) { stateContext ->
                    handleProtocolVersion(
                        stateContext
                    )
                }
        }
    }

    override fun buildStateMachine() {
        stateMachine?.let { return }

        setStateMachine(
            StateMachineBuilder.from(ConnectionState.IDLE)
                .withTransitions(
                    StateMachineBuilder.from(ProtocolEvent.connectedWithServices)
                        .to(ConnectionState.CONNECTED_WITH_SERVICES)
                        .then(
                            StateMachineBuilder.from(ProtocolEvent.writeAppProtocol)
                                .to(ConnectionState.WRITE_APP_PROTOCOL)
                                .then(
                                    StateMachineBuilder.from(ProtocolEvent.readProtocolInfo)
                                        .to(ConnectionState.READ_PROTOCOL_INFO)
                                        .then(
                                            StateMachineBuilder.from(ProtocolEvent.receivedProtocolInfo)
                                                .to(ConnectionState.HANDLE_PROTOCOL_VERSION)
                                                .then(
                                                    StateMachineBuilder.from(ProtocolEvent.disconnect)
                                                        .to(ConnectionState.IDLE)
                                                ),
                                            StateMachineBuilder.from(ProtocolEvent.disconnect)
                                                .to(ConnectionState.IDLE)
                                        ),
                                    StateMachineBuilder.from(ProtocolEvent.disconnect)
                                        .to(ConnectionState.IDLE)
                                )
                        )
                ).build(ErrorPolicy())
        )
    }

    @Throws(StateException::class)
    private fun onServicesDiscovered(stateContext: StateContext) {
        logger.debug("onServicesDiscovered")
        stateContext.postEvent(ProtocolEvent.writeAppProtocol)
    }

    private fun handleError() {
        if (stateContext.error != null) {
            val digitalKey = when (stateContext.error!!.errorCode) {
                409 -> digitalKey
                406 -> if (bleProcess?.isActive == true) digitalKey else null
                else -> null
            }
            finishWithError(stateContext.error!!, true, digitalKey)
        } else {
            finishWithError(JustinException(400), true)
        }
    }

    private fun handleProtocolVersion(stateContext: StateContext) {
        val gattServices = bleService.supportedGattServices
        if (gattServices == null || gattServices.size != 1) {
            stateContext.error = JustinException(409)
            stateContext.sendEvent(ProtocolEvent.disconnect)
            return
        }

        logger.debug("Handle protocol version. Device version: ${this.stateContext.response?.address}")
        prepareConnection()

        if (this.stateContext.response?.address?.isEmpty() != false || !BleProcessFactory.isSupportedVersion(
                this.stateContext.response!!.address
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
                keyRetrieveCallback.retrieve(
                    DigitalKeyRetrieveParams(
                        it.payload?.installationId,
                        it.payload?.unitId
                    )
                )
            }

            if (digitalKey == null) {
                logger.debug("Got null digital key")
                stateContext.error = JustinException(402)
                stateContext.sendEvent(ProtocolEvent.disconnect)
                return
            }

            bleProcess = BleProcessFactory.createProcess(
                this.stateContext.response!!.address,
                context,
                bleService,
                keyRetrieveCallback,
                processStatus
            )

            if (bleProcess == null) {
                stateContext.sendEvent(ProtocolEvent.disconnect)
                return
            }

            bleProcess!!.setKey(digitalKey!!)
        }
    }

}

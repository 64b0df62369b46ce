package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

class ConnectionFlow(
  context: Context,
  justinBleService: JustinBleService,
  justinBluetoothDevice: ScannedDevice
) : BleConnectionBase(
  context, justinBleService, justinBluetoothDevice
){
  private val logger: ILogger = LoggerFactory.getLogger(
    ConnectionFlow::class.java
  )

  override fun configureTransitions() {
    stateMachine!!
      .onState(
        ConnectionState.IDLE,
        ::onIdle
      )
      .onEvent(
        ProtocolEvent.disconnect
      ) { flowContext ->
        onDisconnect(this, flowContext as JustinBaseException)
      }
      .onStateExit(
        ConnectionState.CONNECTING,
        ::onConnecting
      )
      .onState(
        ConnectionState.CONNECTED_WITH_SERVICES
      ) { flowContext ->
        onConnectedWithServices(this, flowContext)
      }
      .onState(ConnectionState.READ_PROTOCOL_INFO) { flowContext ->
        logger.debug("READ_PROTOCOL_INFO")
        val supportedServices = bleService.supportedGattServices
        if (supportedServices != null && supportedServices.size == 1) {
          val gattService = supportedServices[0]
          val gattCharacteristic: BluetoothGattCharacteristic =
            gattService.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
          val result = bleService.readCharacteristic(gattCharacteristic)
          if (!result) {
            flowContext.handle(ProtocolEvent.disconnect)
          } else {
            logger.debug("VERSION INFO SUCCESSFULLY READ")
          }
        } else {
          logger.debug("NO_SERVICES_FOUND_ERROR")
          flowContext.error = JustinException(409)
          flowContext.handle(ProtocolEvent.disconnect)
        }
      }
      .onState(ConnectionState.HANDLE_PROTOCOL_VERSION) { flowContextGetVersion ->
        logger.debug("HANDLE_PROTOCOL_VERSION")
        val version = stateContext.response?.version()
        logger.debug("Device version: $version")
        reset()
        if (stateContext.response?.version().isNullOrEmpty().not() &&
          BleProcessFactory.isSupportedVersion(stateContext.response!!.version())
        ) {
          val response = stateContext.response
          digitalKey = if (response != null) digitalKeyRetriever.retrieve(
            DigitalKeyRetrieveParams(
              response.deviceIdentifiers()?.getInstallationId(),
              response.deviceIdentifiers()?.getUnitId()
            )
          ) else null
          if (digitalKey == null) {
            logger.debug("Got null digital key")
            flowContextGetVersion.error = JustinException(402)
            flowContextGetVersion.handle(ProtocolEvent.disconnect)
          } else {
            bleProcess = BleProcessFactory.call(
              stateContext.response?.version()!!,
              context,
              bleService,
              digitalKeyRetriever,
              connectionState
            )
            if (bleProcess == null) {
              flowContextGetVersion.handle(ProtocolEvent.disconnect)
            }
            bleProcess!!.start(digitalKey!!)
          }
        } else {
          logger.debug("Error managing received version")
          flowContextGetVersion.error = JustinException(412)
          logger.warn(flowContextGetVersion.error!!.message!!)
          flowContextGetVersion.handle(ProtocolEvent.disconnect)
        }
      }
  }



  override fun buildStateMachine() {
    if (stateMachine != null) return
    stateMachine = FlowBuilder.from(ConnectionState.IDLE).mutual(
      FlowBuilder.on(ProtocolEvent.connectedWithServices).to(ConnectionState.CONNECTED_WITH_SERVICES).withTransitions(
        FlowBuilder.on(ProtocolEvent.readProtocolInfo).to(ConnectionState.READ_PROTOCOL_INFO).withTransitions(
          FlowBuilder.on(ProtocolEvent.receivedProtocolInfo).to(ConnectionState.HANDLE_PROTOCOL_VERSION).withTransitions(
            FlowBuilder.on(ProtocolEvent.disconnect).to(
              ConnectionState.IDLE)),
          FlowBuilder.on(ProtocolEvent.disconnect).to(ConnectionState.IDLE)),
        FlowBuilder.on(ProtocolEvent.disconnect).to(ConnectionState.IDLE)))
      .build(StateCoordinatorV2())
  }


  override fun handleIntent(intent: Intent) {
    val action = intent.action
    logger.debug("Action: $action State: ${stateContext.state()}")
    if (action != null) {
      when (action) {
        "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> connectionState.setConnected(true)

        "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
          if (connectionState.isBound && connectionState.isConnected) {
            logger.debug("Triggering connectedWithServices when: ".plus(stateContext.state().label()))
            stateContext.handle(ProtocolEvent.connectedWithServices)
          } else {
            val warnMessage = String.format(
              "Triggered connectedWithServices when running: %s and connected: %s",
              connectionState.isBound,
              connectionState.isConnected
            )
            logger.warn(warnMessage)
          }
        }

        "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
          connectionState.setConnected(false)
          if (stateContext.state() !== ConnectionState.IDLE) {
            logger.debug("ACTION_GATT_DISCONNECTED received")
            stateContext.error = JustinException(406)
            stateContext.handle(ProtocolEvent.disconnect)
          }
        }

        "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
          val data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
          logger.debug("Received data: $data ${ConnectionFlow::class.java.name}")
          if (stateContext.state() === ConnectionState.READ_PROTOCOL_INFO) {
            if (data != null && data.length == 6) {
              val parsingResult = runCatching {
                ProtocolInfoResponse(data, ProtocolVersion.VERSION_BLE_1)
              }
              if (parsingResult.isFailure) {
                stateContext.handle(ProtocolEvent.unexpectedResponse)
              }
              parsingResult.getOrNull()?.let { protocolInfo ->
                stateContext.setResponse(protocolInfo)
                if (protocolInfo.header().compareTo("01") == 0) {
                  stateContext.handle(ProtocolEvent.receivedProtocolInfo)
                }
              }
            } else {
              stateContext.handle(ProtocolEvent.unexpectedResponse)
            }
          } else {
            logger.debug("New data and not in READ_PROTOCOL_INFO")
          }
        }
      }
    }
  }

  private fun onDisconnect(
    connectionFlow: ConnectionFlow,
    flowContext: JustinBaseException
  ) {
    val code: Int? = when {
      connectionFlow.stateContext.error != null -> connectionFlow.stateContext.error!!.errorCode
      else -> null
    }

    // The digital key is only handed back for these error cases
    val possibleActiveError = when (code) {
      409 -> true
      406 -> connectionFlow.bleProcess?.isActive() == true
      else -> false
    }

    when {
      connectionFlow.stateContext.error != null -> connectionFlow.disconnectWith(
        connectionFlow.stateContext.error!!,
        true,
        if (possibleActiveError) connectionFlow.digitalKey else null
      )

      else -> connectionFlow.disconnectWith(
        JustinException(400),
        true
      )
    }
  }


  companion object {
    private fun onConnecting(flowContext: FlowContext) {
    }

    private fun onConnectedWithServices(
      connectionFlow: ConnectionFlow,
      flowContext: FlowContext
    ) {
      connectionFlow.logger.debug("CONNECTED AND GOT SERVICES")
      flowContext.trigger(ProtocolEvent.readProtocolInfo)
    }

    private fun onIdle(flowContext: FlowContext) {}
  }
}

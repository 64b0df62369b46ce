/*
 * Drives the BLE connection handshake as a state machine fed by broadcast intents: handleIntent
 * turns GATT connect, service discovery, disconnect and data actions into ProtocolEvents, and the
 * handlers bound in registerStates react to the states those events reach. Data goes from service
 * discovery to a characteristic read, the 6-character reply, a version check, digital key
 * retrieval and a version-specific bleProcess. processStatus, stateContext.response, digitalKey
 * and bleProcess are shared between the intent handler and the state handlers. Every failure sends
 * disconnect, which ends the flow through onDisconnect.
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

  /**
   * Both disconnect and unexpectedResponse events lead to onDisconnect, so every failure path ends
   * in the same finishing routine.
   */
  override fun registerStates() {
    stateMachine!!
      .onState(
        ConnectionState.IDLE,
        ::onIdle
      )
      .onEvent(
        ProtocolEvent.disconnect
      ) { flowContext ->
        onDisconnect(this, flowContext)
      }
      .onEvent(ProtocolEvent.unexpectedResponse) { flowContext -> onDisconnect(this, flowContext) }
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
        // Exactly one supported GATT service is expected; zero services, several services or a
        // null list set error 409 and disconnect.
        if (supportedServices != null && supportedServices.size == 1) {
          val gattService = supportedServices[0]
          val gattCharacteristic: BluetoothGattCharacteristic =
            gattService.getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
          // The read's value is not used here; it arrives later as an ACTION_DATA_AVAILABLE intent
          // handled in handleIntent. A failed read request disconnects without assigning an error
          // code.
          val result = bleService.readCharacteristic(gattCharacteristic)
          if (!result) {
            flowContext.sendEvent(ProtocolEvent.disconnect)
          } else {
            logger.debug("VERSION INFO SUCCESSFULLY READ")
          }
        } else {
          logger.debug("NO_SERVICES_FOUND_ERROR")
          flowContext.error = JustinException(409)
          flowContext.sendEvent(ProtocolEvent.disconnect)
        }
      }
      .onState(ConnectionState.HANDLE_PROTOCOL_VERSION) { flowContext ->
        logger.debug("HANDLE_PROTOCOL_VERSION")
        val version = stateContext.response?.protocolVersion
        logger.debug("Device version: $version")
        // This runs before the version check, so it happens even when the version is rejected.
        prepareConnection()
        // A non-empty version that BleProcessFactory supports is required; otherwise error 412 is
        // set and the flow disconnects.
        if (stateContext.response?.protocolVersion.isNullOrEmpty().not() &&
          BleProcessFactory.isSupportedVersion(stateContext.response!!.protocolVersion)
        ) {
          val response = stateContext.response
          // The key lookup uses the ids parsed into the response payload; either may be null.
          digitalKey = if (response != null) keyRetrieveCallback.retrieveKey(
            DigitalKeyRetrieveParams(
              response.payload?.getInstallationId(),
              response.payload?.getUnitId()
            )
          ) else null
          if (digitalKey == null) {
            logger.debug("Got null digital key")
            flowContext.error = JustinException(402)
            flowContext.sendEvent(ProtocolEvent.disconnect)
          } else {
            bleProcess = BleProcessFactory.createProcess(
              stateContext.response?.protocolVersion!!,
              context,
              bleService,
              keyRetrieveCallback,
              processStatus
            )
            if (bleProcess == null) {
              flowContext.sendEvent(ProtocolEvent.disconnect)
            } else {
              bleProcess!!.start(digitalKey!!)
            }
          }
        } else {
          logger.debug("Error managing received version")
          flowContext.error = JustinException(412)
          logger.warn(flowContext.error!!.message!!)
          flowContext.sendEvent(ProtocolEvent.disconnect)
        }
      }
  }



  override fun buildStateMachine() {
    if (stateMachine != null) return
    // Reading the nesting: IDLE leads to CONNECTED_WITH_SERVICES, then READ_PROTOCOL_INFO, then
    // HANDLE_PROTOCOL_VERSION, with disconnect returning to IDLE at every level and
    // unexpectedResponse only at the READ_PROTOCOL_INFO level.
    stateMachine = StateMachineBuilder.from(ConnectionState.IDLE).withTransitions(
      StateMachineBuilder.on(ProtocolEvent.connectedWithServices).to(ConnectionState.CONNECTED_WITH_SERVICES).then(
        StateMachineBuilder.on(ProtocolEvent.readProtocolInfo).to(ConnectionState.READ_PROTOCOL_INFO).then(
          StateMachineBuilder.on(ProtocolEvent.receivedProtocolInfo).to(ConnectionState.HANDLE_PROTOCOL_VERSION).then(
            StateMachineBuilder.on(ProtocolEvent.disconnect).to(
              ConnectionState.IDLE)),
          StateMachineBuilder.on(ProtocolEvent.unexpectedResponse).to(ConnectionState.IDLE),
          StateMachineBuilder.on(ProtocolEvent.disconnect).to(ConnectionState.IDLE)),
        StateMachineBuilder.on(ProtocolEvent.disconnect).to(ConnectionState.IDLE)))
      .build(ErrorPolicy())
  }


  override fun handleIntent(intent: Intent) {
    val action = intent.action
    logger.debug("Action: $action State: ${stateContext.getState()}")
    if (action != null) {
      when (action) {
        "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> processStatus.isConnected = true

        "com.oblevex.bluetooth.ACTION_GATT_SERVICES_DISCOVERED" -> {
          // Service discovery advances the machine only when the process is running and a GATT
          // connection was reported earlier; otherwise it is only logged.
          if (processStatus.isRunning && processStatus.isConnected) {
            logger.debug("Triggering connectedWithServices when: ".plus(stateContext.getState()?.getLabel()))
            stateContext.sendEvent(ProtocolEvent.connectedWithServices)
          } else {
            val warnMessage = String.format(
              "Triggered connectedWithServices when running: %s and connected: %s",
              processStatus.isRunning,
              processStatus.isConnected
            )
            logger.warn(warnMessage)
          }
        }

        "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
          processStatus.isConnected = false
          // The connected flag is cleared in every state, but only a disconnect outside IDLE
          // records error 406 and sends the disconnect event.
          if (stateContext.getState() !== ConnectionState.IDLE) {
            logger.debug("ACTION_GATT_DISCONNECTED received")
            stateContext.error = JustinException(406)
            stateContext.sendEvent(ProtocolEvent.disconnect)
          }
        }

        "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
          val data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
          logger.debug("Received data: $data ${ConnectionFlow::class.java.name}")
          // Data is interpreted only while waiting for protocol info; in any other state it is
          // logged and dropped.
          if (stateContext.getState() === ConnectionState.READ_PROTOCOL_INFO) {
            // The reply must be exactly 6 characters; a null or differently sized string, a
            // parsing exception, or a header other than "01" each send unexpectedResponse.
            if (data != null && data.length == 6) {
              val parsingResult = runCatching {
                BleParameters(data, NfcVersion.VERSION_BLE_1)
              }
              if (parsingResult.isFailure) {
                stateContext.sendEvent(ProtocolEvent.unexpectedResponse)
              }
              // Only a successful parse is stored in stateContext.response, where
              // HANDLE_PROTOCOL_VERSION reads its version and payload.
              parsingResult.getOrNull()?.let { protocolInfo ->
                stateContext.response = protocolInfo
                if (protocolInfo.getHeader().compareTo("01") == 0) {
                  stateContext.sendEvent(ProtocolEvent.receivedProtocolInfo)
                } else {
                  stateContext.sendEvent(ProtocolEvent.unexpectedResponse)
                }
              }
            } else {
              stateContext.sendEvent(ProtocolEvent.unexpectedResponse)
            }
          } else {
            logger.debug("New data and not in READ_PROTOCOL_INFO")
          }
        }
      }
    }
  }

  /**
   * The error comes from stateContext.error, not from the flowContext parameter; with no stored
   * error the flow finishes with code 400 and no key.
   */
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
      // Example: a GATT disconnect stores 406, and the key is handed back only if bleProcess
      // exists and reports itself active; a missing process gives false.
      406 -> connectionFlow.bleProcess?.getIsActive() == true
      else -> false
    }

    when {
      connectionFlow.stateContext.error != null -> connectionFlow.finishWithError(
        connectionFlow.stateContext.error!!,
        true,
        if (possibleActiveError) connectionFlow.digitalKey else null
      )

      else -> connectionFlow.finishWithError(
        JustinException(400),
        true
      )
    }
  }


  /**
   * onIdle and onConnecting have empty bodies, so entering IDLE or leaving CONNECTING triggers no
   * extra work.
   */
  companion object {
    private fun onConnecting(flowContext: StateContext) {
    }

    private fun onConnectedWithServices(
      connectionFlow: ConnectionFlow,
      flowContext: StateContext
    ) {
      connectionFlow.logger.debug("CONNECTED AND GOT SERVICES")
      flowContext.postEvent(ProtocolEvent.readProtocolInfo)
    }

    private fun onIdle(flowContext: StateContext) {}
  }
}

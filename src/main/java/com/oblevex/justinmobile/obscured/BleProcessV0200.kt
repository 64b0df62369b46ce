/*
 * Runs one BLE session for protocol version 0200. start stores the key, builds a ProtocolStack
 * that calls back into this object, registers a broadcast receiver and enables indications. Each
 * data broadcast carries a hex frame that sendCommand decodes, feeds to the stack and writes back
 * as the stack's response. A GATT disconnect, a stop while connected, or any failure in
 * sendCommand ends in reset. reset drops the stack, unregisters the receiver and reports either
 * the recorded error code or the audit-trail result read from the key.
 */
package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.UUID

internal class BleProcessV0200(context: Context,
                               justinBleService: JustinBleService,
                               private val processCallback: KeyRetrieveCallback,
                               justinProcessStatus: ProcessStatus) : BaseBleProcess(context, justinBleService, justinProcessStatus), StackCallback, KeyDataHandler {
    private val logger = LoggerFactory.getLogger(BleProcessV0200::class.java)

    /**
     * Set by start and cleared by reset; sendCommand refuses to run while it is null.
     */
    private var stack: ProtocolStack? = null
    /**
     * When non-null, onProcessCompleted reports this code through ErrorMapper instead of the audit
     * result.
     */
    private var lastErrorCode: Int? = null

    override fun stop() {
        super.stop()
        // reset reports completion, so a stop while not connected ends without a callback from
        // here.
        if (processStatus.isConnected) {
            reset()
        }
    }

    private fun enableIndication() {
        // With no discovered service this returns without enabling anything.
        val gattServices = bleService.supportedGattServices
        if (gattServices.isNullOrEmpty()) {
            return
        }

        val indicationCharacteristic = gattServices[0].getCharacteristic(UUID.fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"))
        bleService.enableCharacteristicNotification(indicationCharacteristic, true)
    }

    private fun reset() {
        // Cleared first so any data broadcast that still arrives fails sendCommand's null check.
        stack = null
        unregisterReceiver()
        // Runs before the connection flags are cleared.
        onProcessCompleted()
        processStatus.isConnected = false
        processStatus.isNotifying = false
    }

    private fun registerReceiver() {
        // Built once; later starts register the same receiver again.
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // While processStatus reports not connected, each broadcast only fails the
                    // callback with code 407 and is not dispatched.
                    if (!processStatus.isConnected) {
                        processCallback.onFailure(JustinException(407), null)
                        return
                    }

                    when (intent.action) {
                        "com.oblevex.bluetooth.ACTION_GATT_DISCONNECTED" -> {
                            logger.debug("ACTION_GATT_DISCONNECTED received")

                            reset()
                        }
                        "com.oblevex.bluetooth.ACTION_GATT_CONNECTED" -> {
                            logger.debug("ACTION_GATT_CONNECTED received")

                            processStatus.isConnected = true
                        }
                        "com.oblevex.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR" -> logger.debug("Descriptor write received")
                        "com.oblevex.bluetooth.ACTION_DATA_AVAILABLE" -> {
                            val dataHex = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                                    ?: throw StackException("StackCoordinator error: Received null data!")

                            logger.debug("Data received")
                            logger.debug("ACTION_DATA_AVAILABLE: $dataHex")

                            sendCommand(dataHex)
                        }
                        "com.oblevex.bluetooth.ACTION_DATA_WRITE_FINISHED" -> {
                            logger.debug("Data correctly written")
                            // Clears active once the written response is confirmed.
                            active = false
                        }
                    }
                }
            }
        }

        ReceiverRegistrar.register(context, receiver, BleProcessFactory.createIntentFilter())
    }

    override fun getSupportedVersions(): Array<String?> {
        // Only version "0200" is handled by this class.
        return arrayOf("0200")
    }

    override fun start(digitalKey: DigitalKey) {
        key = digitalKey
        active = true
        // This object serves as both the StackCallback and the KeyDataHandler the stack uses.
        stack = ProtocolStack(this, this)
        // Unregistering first keeps a single registration when start is called again.
        unregisterReceiver()
        registerReceiver()

        // Enabled after the receiver is registered, so frames broadcast in response are caught.
        enableIndication()
    }

    // Feeds the received hex command into the stack and writes the stack's answer back to the lock
    private fun sendCommand(cmdHex: String) {
        val response: ByteArray?
        try {
            if (stack == null) {
                throw StackException("StackCoordinator error: NO stack initialized")
            }
            if (!HexCodec.isHex(cmdHex)) {
                throw StackException("StackCoordinator error: Received non-hex data!")
            }

            // The hex frame is decoded to bytes, and the stack returns the bytes to send back.
            response = stack!!.process(HexCodec.decode(cmdHex))

            val services = bleService.supportedGattServices
            // Exactly one service is required. Otherwise a plain Exception is thrown, which
            // reaches the generic handler and records 413.
            if (services == null || services.size != 1) {
                throw Exception("Gatt service not found")
            }

            val saltoBleCharacteristic = services[0].getCharacteristic(UUID.fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"))
            // A false return from the write is turned into a StackException, which also records
            // 413.
            saltoBleCharacteristic.value = response
            if (!bleService.writeCharacteristic(saltoBleCharacteristic)) {
                throw StackException("StackCoordinator error: Couldn't write Bluetooth Low Energy characteristic")
            }
        } catch (e: StackException) {
            logger.error("Unrecoverable stack error: ${e.localizedMessage!!}")
            setErrorCode(413)
            reset()
        } catch (e: UnknownStackVersionException) {
            logger.error("Unknown stack version identified")
            setErrorCode(412)
            reset()
        } catch (e: InvalidKeyException) {
            logger.error("Invalid key: ${e.localizedMessage!!}")
            setErrorCode(402)
            reset()
        } catch (e: Exception) {
            logger.error("Unknown Bluetooth Low Energy error")
            setErrorCode(413)
            reset()
        }
    }

    override fun onProcessCompleted() {
        // A recorded error wins and returns before the key's audit data is read.
        lastErrorCode?.let { return processCallback.onFailure(ErrorMapper.map(it), null) }
        val keyTag = key?.getKeyTag(KeyTagId(KeyTagIds.auditTagId()))
        // A missing key or tag yields an empty byte array for the result.
        val auditTrailResult = AuditTrailResult(keyTag?.data ?: byteArrayOf())
        // ACCEPTED and REJECTED both go to onSuccess with the full result; any other group fails
        // with the mapped opResult.
        when (OpResult.getGroup(auditTrailResult.buildResult().opResult)) {
            OpResult.Group.ACCEPTED, OpResult.Group.REJECTED -> processCallback.onSuccess(auditTrailResult)
            else -> processCallback.onFailure(ErrorMapper.map(auditTrailResult.buildResult().opResult), null)
        }
    }

    override fun setErrorCode(errorCode: Int) {
        lastErrorCode = errorCode
    }

    override fun getDigitalKey(): DigitalKey? {
        // Null before start, otherwise the key stored there.
        return key
    }

    override fun retrieveKey(data: ByteArray): Pair<DigitalKey, Boolean> {
        // Always throws, because only keys that are not RW are handled here.
        throw UnsupportedOperationException("This version only supports non RW keys")
    }
}

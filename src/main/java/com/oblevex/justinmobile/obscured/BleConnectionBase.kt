package com.oblevex.justinmobile.obscured

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.obscured.ProcessEnums.ConnectionState
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * One connection to a scanned lock: connects GATT through [JustinBleService], drives the subclass's state machine
 * with the service's broadcasts until the protocol version is known, then hands over to a [BaseBleProcess].
 * The result reaches the [KeyRetrieveCallback] given to [startUnlocking] once; the connection is released before.
 */
abstract class BleConnectionBase(
    protected val context: Context,
    protected val bleService: JustinBleService,
    private val device: ScannedDevice
) {
    protected var stateMachine: StateMachine<StateContext>? = null
    protected val stateContext = StateContext()
    protected var digitalKey: DigitalKey? = null
    internal var bleProcess: BaseBleProcess? = null
    protected val processStatus = ProcessStatus()

    private var resultCallback: KeyRetrieveCallback? = null
    private var receiver: BroadcastReceiver? = null
    private var finished = false

    protected val keyRetrieveCallback: KeyRetrieveCallback = object : KeyRetrieveCallback {
        override fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey? {
            return resultCallback?.retrieveKey(digitalKeyRetrieveParams)
        }

        override fun onSuccess(opResultReportData: AuditTrailResult) {
            if (finished) return
            release()
            resultCallback?.onSuccess(opResultReportData)
        }

        override fun onFailure(ex: JustinException, retryWith: DigitalKey?) {
            if (finished) return
            release()
            resultCallback?.onFailure(ex, retryWith)
        }
    }

    abstract fun buildStateMachine()

    abstract fun registerStates()

    abstract fun handleIntent(intent: Intent)

    /**
     * Connects to the lock and runs the unlocking.
     *
     * @param digitalKey the key of a previous attempt to retry with, or null to ask [callback] for one
     * @param numberOfRetries how many times the GATT connection is requested before giving up
     */
    fun startUnlocking(digitalKey: DigitalKey?, numberOfRetries: Int, callback: KeyRetrieveCallback) {
        this.digitalKey = digitalKey
        resultCallback = callback
        buildStateMachine()
        registerStates()
        stateMachine!!.setInitialState(stateContext)

        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!finished) handleIntent(intent)
            }
        }
        ReceiverRegistrar.register(context, receiver, BleProcessFactory.createIntentFilter())
        processStatus.isRunning = true

        if ((1..numberOfRetries).none { bleService.connect(device.getAddress()) }) {
            finishWithError(JustinException(406), true)
        }
    }

    /**
     * Stops the process that may run on the connection, before another one is created.
     */
    protected fun prepareConnection() {
        bleProcess?.stop()
        bleProcess = null
    }

    /**
     * Ends the connection with [error], reported to the callback if [notify] is set.
     *
     * @param digitalKey the key to retry with, if the error allows a retry
     */
    fun finishWithError(error: JustinException, notify: Boolean, digitalKey: DigitalKey? = null) {
        if (notify) {
            keyRetrieveCallback.onFailure(error, digitalKey)
        } else {
            release()
        }
    }

    fun disconnect() {
        release()
        bleService.disconnect()
    }

    private fun release() {
        finished = true
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
        prepareConnection()
        processStatus.isRunning = false
        stateContext.setState(ConnectionState.IDLE)
    }
}

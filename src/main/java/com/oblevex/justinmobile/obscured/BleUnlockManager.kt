/*
 * Runs one BLE unlock at a time: it binds to JustinBleService, checks permissions, arms a global
 * timeout, scans for a device, then hands the device to a connection manager that fetches a
 * digital key and unlocks, retrying on the same device when asked. Results go back to the caller's
 * callbacks on the main looper through handlerMainProcess. The running flag lives in
 * BackendStateRegistry under Backend.BLE, and startProcessCallbacks, keyRetriever and the handler
 * must be set by handleStartUnlocking before any scan result arrives. finishExecutionTasks is the
 * single teardown: it disconnects, unbinds, clears the running flag, drops every pending handler
 * message (the timeout included) and releases the scanner.
 */
package com.oblevex.justinmobile.obscured

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import com.oblevex.justinmobile.sdk.ble.IJustinBleDigitalKeyRetriever
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultBaseCallbacks
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultCallbacks
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.common.UnlockingMode
import com.oblevex.justinmobile.sdk.common.UnlockingParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

open class BleUnlockManager protected constructor(private val context: Context) {
    private val blePermissionUtils = PermissionChecker(context)

    /**
     * Consulted only when no key is passed into executeConnectDevice, that is, on the first
     * connection attempt.
     */
    internal var keyRetriever: IJustinBleDigitalKeyRetriever? = null
    private var startProcessCallbacks: IJustinBleResultBaseCallbacks? = null

    private var handlerMainProcess: Handler? = null

    private var bleService: JustinBleService? = null
    internal var deviceScanner: JustinScanner? = null
    private var masterDeviceManager: BleConnectionBase? = null

    // Retries if the start operation fails
    internal var retryCount: Int = 0

    /**
     * Not used by the code in this class.
     */
    protected var defaultUnlockingParams: UnlockingParams = UnlockingParams.Builder()
        .unlockingMode(UnlockingMode.STANDARD_MODE)
        .technologyVersion(TechnologyVersion.V1)
        .build()

    /**
     * Sets retryCount at each start. With 3, the attempts go 3→2 (retry), 2→1 (retry), 1→0 (fail),
     * so there are at most two reconnects after the first try.
     */
    internal val maxNumberConnectionRetriesToDevice = 3
    private val processRetryCount = 3
    /**
     * Used in milliseconds both as the scanner's time limit and as the delay of the overall 410
     * timeout.
     */
    private val globalProcessTimeout = 10000

    /**
     * Set while a bind is pending so initializeBleServiceIfAbsent does not bind twice. Both
     * connection callbacks clear it.
     */
    private var serviceInitializing = false
    private val serviceConnection = object: ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            bleService = (service as JustinBleService.LocalBinder).service
            // If initialize returns false, only an error is logged. The service reference is kept
            // and later work goes ahead with it.
            if (bleService != null && !bleService!!.initialize()) {
                logger.error("Unable to initialize Bluetooth")
            }
            serviceInitializing = false
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            bleService = null
            serviceInitializing = false
        }
    }

    internal val logger: ILogger = LoggerFactory.getLogger(BleUnlockManager::class.java)

    init {
        initializeBleServiceIfAbsent()

        // A non-null result is the exception to report. The service bound just above is unbound
        // first, and the exception then escapes the constructor.
        val permissionException = blePermissionUtils.checkBluetoothPermissions()
        permissionException?.let {
            // runCatching absorbs the exception unbindService throws when the connection is not
            // registered.
            context.runCatching { unbindService(serviceConnection) }
            throw it
        }
    }

    private fun callOnDeviceFound() {
        // Ignores a late scan result once the process has finished or timed out.
        if (!runningState) {
            return
        }

        logger.info("\u04ff Pre device Found: " + TimeTracker.elapsedSeconds() + " sec")
        // Does nothing until handleStartUnlocking has created the handler. The discover callback
        // runs on the main thread.
        handlerMainProcess?.post(Runnable {
            // Notify the discovery to the upper layer
            logger.info("\u04ff Device Found: " + TimeTracker.elapsedSeconds() + " sec")
            val callbacks = startProcessCallbacks
            // Only callers that implement the discover interface are told. Plain result callbacks
            // get nothing.
            if (callbacks is IJustinBleResultAndDiscoverCallbacks) {
                callbacks.onDeviceFound()
            }
        })
    }

    /**
     * An explicit callbacks argument overrides startProcessCallbacks. It is used to reject a
     * second start without touching the callbacks of the process already running.
     */
    internal fun callOnFailure(e: JustinException, callbacks: IJustinBleResultBaseCallbacks? = null) {
        logger.error(e.localizedMessage!!)

        handlerMainProcess?.post(Runnable {
            try {
                // Return exception to upper layer
                (callbacks ?: startProcessCallbacks)?.onFailure(e)
            } finally {
                // 401 means another unlock is already running, so its state and connection are
                // left alone. Every other code resets everything after the callback runs, even if
                // it throws.
                if (e.errorCode != 401) {
                    // Error during async operation, reset state and execution params
                    finishExecutionTasks()
                    masterDeviceManager?.disconnect()
                }
            }
        })
    }

    internal fun callOnSuccess(opResultReportData: AuditTrailResult) {
        // A success that arrives after a timeout or failure has ended the process is dropped.
        if (!runningState) {
            return
        }
        // Runs before the post because finishExecutionTasks removes every pending handler message.
        // Posting first would cancel the success callback.
        finishExecutionTasks()

        handlerMainProcess?.post(Runnable {
            // Return success after correct processing
            val callbacks = startProcessCallbacks
            if (callbacks is IJustinBleResultCallbacks) {
                callbacks.onSuccess(opResultReportData.buildResult())
            }
            // After this, failures without an explicit callbacks argument have no one to notify.
            startProcessCallbacks = null
        })
    }

    private fun cancelTimer() {
        // Null removes all callbacks and messages, including the pending global timeout and any
        // queued result posts.
        handlerMainProcess?.removeCallbacksAndMessages(null)
    }

    /**
     * Executes all the process for connection, key retrieval, unlocking and disconnection. It uses
     * recursive calls to retry the whole process in case of failure.
     */
    internal fun executeConnectDevice(
        context: Context,
        saltoDevice: ScannedDevice,
        digitalKey: DigitalKey?, unlockingParams: UnlockingParams
    ) {
        // Guards recursive retries too, so a timeout that fires between attempts stops the chain.
        if (!runningState) {
            logger.debug("Executed executeConnectDevice when Running = false")
            return
        }

        logger.debug(
            "\u04ff Connecting to " + saltoDevice.getAddress() + "..."
        )
        logger.info("\u04ff Scanning finished, connecting...")

        if (bleService == null) {
            // 500 is reported when the service is not bound yet, for example when the bind has not
            // completed.
            callOnFailure(JustinException(500))
            return
        }

        // Each attempt gets a new manager, and the previous one is overwritten.
        masterDeviceManager =
            MasterDeviceManagerFactory.create(context, bleService!!, saltoDevice)
        masterDeviceManager!!.startUnlocking(
            digitalKey,
            processRetryCount,
            object : KeyRetrieveCallback {
                override fun retrieveKey(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey? {
                    // On a retry, the key from the failed attempt is reused and the retriever is
                    // not called again.
                    if (digitalKey != null) {
                        logger.debug("Retrying with the digital key of the previous attempt")
                        return digitalKey
                    } else {
                        var callbackDigitalKey: DigitalKey? = null

                        try {
                            // Any Throwable from the caller's retriever is swallowed and treated
                            // as no key, which leads to the 402 below.
                            callbackDigitalKey = keyRetriever?.retrieve(digitalKeyRetrieveParams)
                        } catch (ignore: Throwable) {
                        }

                        // Check if the key is valid before using it
                        if (callbackDigitalKey != null && callbackDigitalKey.isValid) {
                            // Update key tag map
                            KeyTagMapCodec.KeyUpdateHelper.update(
                                refDigitalKey = callbackDigitalKey,
                                unlockingMode = unlockingParams.unlockingMode
                            )
                            return callbackDigitalKey
                        }

                        // A null key and an invalid key both end here with 402.
                        logger.error("Provided key is not valid")
                        callOnFailure(JustinException(402))
                        return null
                    }
                }

                override fun onSuccess(opResultReportData: AuditTrailResult) {
                    // The logged count is max minus remaining. It is 0 on the first try and 1
                    // after one retry.
                    logger.debug(
                        "Success startUnlocking with numberOfRetries: " + (maxNumberConnectionRetriesToDevice - retryCount)
                    )
                    callOnSuccess(opResultReportData)
                }

                override fun onFailure(ex: JustinException, retryWith: DigitalKey?) {
                    logger.debug(
                        "Error startUnlocking onFailure numberOfRetries: " + (maxNumberConnectionRetriesToDevice - retryCount)
                    )
                    // The manager decides whether to retry by returning a key. Null ends the
                    // process at once.
                    if (retryWith == null) { // Do not retry
                        callOnFailure(ex)
                    } else {
                        --retryCount
                        deviceScanner = null

                        if (retryCount > 0) {
                            logger.warn("Retrying connection with previous device...")
                            // The retry reconnects to the same scanned device with no new scan,
                            // and runs before this callback returns.
                            executeConnectDevice(
                                context,
                                saltoDevice,
                                retryWith,
                                unlockingParams
                            )
                        } else {
                            callOnFailure(ex)
                        }
                    }
                }
            }
        )
    }

    /**
     * Uses BLE scanning to find a device.
     * If it is found, this function calls executeConnectDevice for connecting with it.
     * If it fails, the exception will be received under the onFailure callback.
     *
     * @param unlockingParams requested unlocking params.
     */
    private fun executeScanning(unlockingParams: UnlockingParams) {
        logger.debug("====== STARTING Bluetooth Low Energy SCANNING ======")

        val scanner = JustinScanner(context)
        // Scanning stops at globalProcessTimeout, which matches the handler timeout armed in
        // handleStartUnlocking.
        scanner.startScan(unlockingParams.technologyVersion, globalProcessTimeout,
            object : JustinScanner.ScanCallback {
                override fun onDeviceFound(justinDevice: ScannedDevice?) {
                    // A null device is the scanner's signal that time ran out with nothing found,
                    // and it is reported as 410.
                    if (justinDevice != null) {
                        logger.debug(
                            String.format(
                                "Success called with device: %s - Address: %s - Path Loss: %s",
                                justinDevice.getName(), justinDevice.getAddress(), justinDevice.pathLoss
                            )
                        )
                        // The discovery is posted before the connection starts, so callers learn
                        // of it before any result.
                        callOnDeviceFound()
                        executeConnectDevice(
                            context,
                            justinDevice,
                            null,
                            unlockingParams
                        )
                    } else {
                        logger.debug("Timeout reached with no devices found")
                        callOnFailure(JustinException(410))
                    }
                }

                override fun onError(justinException: JustinException) {
                    callOnFailure(justinException)
                }
            })
        // Kept so finishExecutionTasks can release the scanner.
        this.deviceScanner = scanner
    }

    private fun finishExecutionTasks() {
        logger.debug("finishExecutionTasks")
        logger.info("\u04ff Elapsed time: " + TimeTracker.elapsedSeconds() + " sec")
        bleService?.disconnect()
        // Unbinding an unregistered connection throws, and runCatching absorbs it.
        context.runCatching { this.unbindService(this@BleUnlockManager.serviceConnection) }
        runningState = false
        cancelTimer()

        deviceScanner?.release()
    }

    /**
     * The flag is kept in the registry under Backend.BLE, not in this object, so anything reading
     * that registry entry sees the same running state.
     */
    private var runningState: Boolean
        get() = BackendStateRegistry.isRunning(Backend.BLE)
        set(value) = BackendStateRegistry.setRunning(Backend.BLE, value)

    private fun initializeBleServiceIfAbsent() {
        // Locks on this instance so checking and setting serviceInitializing happen together
        // before the bind.
        synchronized(this) {
            if (bleService != null || serviceInitializing) return
            serviceInitializing = true
            val gattServiceIntent = Intent(context, JustinBleService::class.java)
            context.bindService(
                gattServiceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    /**
     * Calling this function signals the SDK to start the unlocking process.
     *
     * @param keyCallback           An [IJustinBleDigitalKeyRetriever] instance to retrieve the real
     * digital key from the back end system.
     * @param callbacks               The desired callbacks implementation to receive the success or
     * failure responses.
     * @param unlockingParams Requested unlocking params.
     */
    protected fun handleStartUnlocking(
        keyCallback: IJustinBleDigitalKeyRetriever,
        callbacks: IJustinBleResultBaseCallbacks,
        unlockingParams: UnlockingParams
    ) {
        // Make sure the BLE service is bound before starting
        initializeBleServiceIfAbsent()

        logger.debug("\u04ff Starting access point unlocking...")
        // Resets the clock whose elapsed seconds appear in the log lines.
        TimeTracker.start()

        // If an unlock is already running, this start is rejected with 401 on the new callbacks,
        // and the running process keeps its own.
        if (runningState) {
            callOnFailure(JustinException(401), callbacks)
            return
        }

        val gattServiceIntent = Intent(context, JustinBleService::class.java)
        context.bindService(
            gattServiceIntent, serviceConnection,
            Context.BIND_AUTO_CREATE
        )

        this.startProcessCallbacks = callbacks
        this.keyRetriever = keyCallback
        // A new handler is made on each start. All results and the timeout run on the main looper.
        this.handlerMainProcess = Handler(context.getMainLooper())

        synchronized(this) {
            // Set before the permission check, so a permission failure still goes through
            // callOnFailure, which clears the flag again.
            runningState = true

            // If all permissions are successfully checked, the unlocking operation starts.
            val exception = blePermissionUtils.checkPermissions()

            if (exception == null) {
                // The global timeout is started for the complete unlocking operation.
                handlerMainProcess!!.postDelayed({
                    logger.debug(
                        "Fired timeout of " + globalProcessTimeout
                    )
                    // Fires 10000 ms after start unless finishExecutionTasks has removed it. It
                    // reports 410 and tears everything down.
                    callOnFailure(JustinException(410))
                }, globalProcessTimeout.toLong())

                // The retry budget is reset on every start, so retries never carry over between
                // processes.
                retryCount = maxNumberConnectionRetriesToDevice

                try {
                    executeScanning(unlockingParams)
                } catch (e: JustinException) {
                    // JustinException passes through unchanged, and any other exception becomes a
                    // generic 400.
                    callOnFailure(e)
                } catch (e: Exception) {
                    // Other unknown exception is reported as a generic error.
                    callOnFailure(JustinException(400))
                }
            } else {
                // In case of any permission missing or other issue is detected,
                // it is notified using the provided callback.
                callOnFailure(exception)
            }
        }
    }
}

/*
 * Keeps one process-wide HCE object that adapts the app's key retriever and result callbacks to
 * internal interfaces, with static helpers around it. createOrUpdateInstance builds that object on
 * the first call, choosing JustinHceAdvanced or JustinHce by callback type. Later calls only swap
 * the user objects through setUserApi. Internal code reaches the user through the companion
 * getters keyRetriever and resultCallback, whose adapters forward each call to whichever user
 * objects are current. The other helpers check the HCE system feature, switch the HCE backend's
 * running flag and keep a service preferred while an activity is in the foreground.
 */
package com.oblevex.justinmobile.sdk.hce

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.cardemulation.CardEmulation

import com.elririx.claysdk.api.error.ClayException
import com.oblevex.justinmobile.obscured.ActivityLifecycleAdapter
import com.oblevex.justinmobile.obscured.Backend
import com.oblevex.justinmobile.obscured.BackendStateStore
import com.oblevex.justinmobile.obscured.DigitalKeyUpdateCallback
import com.oblevex.justinmobile.obscured.IInternalKeyRetriever
import com.oblevex.justinmobile.obscured.IInternalResultCallback
import com.oblevex.justinmobile.obscured.KeyTagMapCodec
import com.oblevex.justinmobile.obscured.LifecycleRegistry
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

abstract class JustinHceBase {
    /**
     * All four stay null until setUserApi runs, so the companion getters return null before then
     * even when an instance exists.
     */
    private var mInternalKeyRetriever: IInternalKeyRetriever? = null
    private var mInternalResultCallback: IInternalResultCallback? = null
    private var mKeyRetriever: IJustinHceDigitalKeyRetriever? = null
    private var mResultCallback: IJustinHceResultBaseCallbacks? = null
    /**
     * The internal adapters assigned here are the same objects on every call and read the user
     * fields at call time, so a later call redirects traffic without anyone re-fetching
     * keyRetriever or resultCallback.
     */
    internal fun setUserApi(
        keyRetriever: IJustinHceDigitalKeyRetriever,
        eventManager: IJustinHceResultBaseCallbacks
    ) {
        mKeyRetriever = keyRetriever
        mResultCallback = eventManager
        mInternalKeyRetriever = internalDigitalKeyRetriever
        mInternalResultCallback = internalResultWithDigitalKeyUpdatedCallback
    }

    private val internalDigitalKeyRetriever = object : IInternalKeyRetriever {
            @Throws(ClayException::class)
            override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
                // Not null here, because this object is exposed only through
                // mInternalKeyRetriever, which setUserApi assigns together with mKeyRetriever.
                return mKeyRetriever!!.retrieve(digitalKeyRetrieveParams)
            }
        }

    private val internalResultWithDigitalKeyUpdatedCallback = object : DigitalKeyUpdateCallback {
            override fun onDigitalKeyUpdated(
                newDigitalKey: DigitalKey,
                digitalKeyRetrieveParams: DigitalKeyRetrieveParams
            ) {
                // The field is a var, so it is checked here and then cast explicitly. With only
                // base callbacks, key updates are dropped, including the KeyUpdateHelper step
                // below.
                if (mResultCallback is IJustinHceResultWithDigitalKeyUpdatedCallbacks) {
                    KeyTagMapCodec.KeyUpdateHelper.update(newDigitalKey)
                    (mResultCallback as IJustinHceResultWithDigitalKeyUpdatedCallbacks).onDigitalKeyUpdated(
                        newDigitalKey,
                        digitalKeyRetrieveParams
                    )
                }
            }

            // The safe call makes failures and successes no-ops while no callback is set.
            override fun onFailure(ex: JustinException) {
                mResultCallback?.onFailure(ex)
            }

            override fun onSuccess(justinResult: JustinResult) {
                mResultCallback?.onSuccess(justinResult)
            }
        }

    /** @suppress  */
    companion object {
        /**
         * Volatile so that the unlocked first null check in createOrUpdateInstance sees an
         * instance fully published by another thread.
         */
        @Volatile
        protected var instance: JustinHceBase? = null

        internal var isDigitalKeyInRWMode: Boolean = false

        /**
         * Overwritten by every createOrUpdateInstance call, on both the create and update paths.
         */
        internal var isUnlockRequired: Boolean = true
        private val logger: ILogger = LoggerFactory.getLogger(JustinHceBase::class.java)
        internal val keyRetriever: IInternalKeyRetriever?
            get() = if (instance != null) {
                instance!!.mInternalKeyRetriever
            } else null
        internal val resultCallback: IInternalResultCallback?
            get() = if (instance != null) {
                instance!!.mInternalResultCallback
            } else null

        /**
         * The thrown JustinException carries code 503 when the device lacks the host card
         * emulation feature.
         */
        @Throws(JustinException::class)
        internal fun checkHCEPermissions(context: Context) {
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                throw JustinException(503)
            }
        }

        /**
         * The subclass is chosen only once. A first call with base callbacks makes a JustinHce,
         * and a later call with advanced callbacks keeps that JustinHce. setUserApi then stores
         * the advanced callbacks, so onDigitalKeyUpdated is forwarded anyway.
         */
        internal fun createOrUpdateInstance(
            keyRetriever: IJustinHceDigitalKeyRetriever,
            resultWithDigitalKeyUpdatedCallback: IJustinHceResultBaseCallbacks,
            isUnlockRequired: Boolean
        ) {
            if (instance == null) {
                synchronized(JustinHceBase::class.java) {
                    // The second check inside the lock stops two threads that both saw null from
                    // creating two instances.
                    if (instance == null) {
                        instance =
                            if (resultWithDigitalKeyUpdatedCallback is IJustinHceResultWithDigitalKeyUpdatedCallbacks) {
                                JustinHceAdvanced(keyRetriever, resultWithDigitalKeyUpdatedCallback)
                            } else {
                                JustinHce(keyRetriever, resultWithDigitalKeyUpdatedCallback)
                            }
                    }
                }
            } else {
                instance!!.setUserApi(keyRetriever, resultWithDigitalKeyUpdatedCallback)
            }
            Companion.isUnlockRequired = isUnlockRequired
        }

        /**
         * Only the backend running flag changes; the instance and its user objects remain in
         * place.
         */
        internal fun disable() {
            BackendStateStore.setRunning(Backend.HCE, false)
        }

        internal fun enable() {
            BackendStateStore.setRunning(Backend.HCE, true)
        }

        /**
         * Nothing happens without an NFC adapter, the HCE feature, an application object, or
         * foreground preference for CATEGORY_OTHER.
         */
        internal fun setPreferredService(
            activity: Activity,
            cls: Class<out JustinHceService>
        ) {
            val adapter = NfcAdapter.getDefaultAdapter(activity)
            if (adapter != null && activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                val emulation = CardEmulation.getInstance(adapter)
                val isForegroundSupported =
                    emulation.categoryAllowsForegroundPreference(CardEmulation.CATEGORY_OTHER)
                val application = activity.application
                if (application != null && isForegroundSupported) {
                    // Keeps this service preferred only while an activity is in the foreground
                    val callbacks =
                        object : ActivityLifecycleAdapter() {
                            // Errors are logged and swallowed so a card emulation failure does not
                            // propagate out of the lifecycle callback.
                            override fun onActivityPaused(activity: Activity) {
                                try {
                                    logger.debug("unsetPreferredService onActivityPaused")
                                    emulation.unsetPreferredService(activity)
                                } catch (t: Throwable) {
                                    logger.error("unsetPreferredService error: ", t)
                                }
                            }

                            override fun onActivityResumed(activity: Activity) {
                                try {
                                    logger.debug("setPreferredService onActivityResumed")
                                    // The callback's activity parameter shadows the outer one, so
                                    // the preference is set for whichever activity of the
                                    // application resumes, not only the one passed in.
                                    emulation.setPreferredService(
                                        activity, ComponentName(
                                            activity,
                                            cls
                                        )
                                    )
                                } catch (t: Throwable) {
                                    logger.error("setPreferredService error: ", t)
                                }
                            }
                        }
                    LifecycleRegistry.unregister(application, callbacks)
                    LifecycleRegistry.register(application, callbacks)
                }
            }
        }
    }
}

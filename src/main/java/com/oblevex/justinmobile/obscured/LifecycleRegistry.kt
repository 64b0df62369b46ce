/*
 * Installs one forwarder for the application's activity lifecycle events and keeps the adapters to
 * notify in ActivityLifecycleDispatcher. register installs the forwarder and adds an adapter,
 * while unregister only removes the adapter.
 */
package com.oblevex.justinmobile.obscured

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Registers activity lifecycle callbacks with [ActivityLifecycleDispatcher], which receives the application's
 * activity lifecycle events.
 */
internal object LifecycleRegistry {
    // Forwards the application's events to the dispatcher
    private val applicationCallbacks = object : Application.ActivityLifecycleCallbacks {
        // Read once, when LifecycleRegistry is first used, so every forwarded event reaches that
        // same dispatcher instance.
        private val dispatcher = ActivityLifecycleDispatcher.instance

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) =
            dispatcher.onActivityCreated(activity, savedInstanceState)

        override fun onActivityStarted(activity: Activity) = dispatcher.onActivityStarted(activity)

        override fun onActivityResumed(activity: Activity) = dispatcher.onActivityResumed(activity)

        override fun onActivityPaused(activity: Activity) = dispatcher.onActivityPaused(activity)

        override fun onActivityStopped(activity: Activity) = dispatcher.onActivityStopped(activity)

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) =
            dispatcher.onActivitySaveInstanceState(activity, outState)

        override fun onActivityDestroyed(activity: Activity) = dispatcher.onActivityDestroyed(activity)
    }

    /**
     * Any number of adapters may be registered. They all share the one forwarder and get each
     * event through the dispatcher.
     */
    fun register(application: Application, callbacks: ActivityLifecycleAdapter) {
        // Unregistering first keeps the forwarder registered only once
        application.unregisterActivityLifecycleCallbacks(applicationCallbacks)
        application.registerActivityLifecycleCallbacks(applicationCallbacks)
        ActivityLifecycleDispatcher.instance.registerCallback(callbacks)
    }

    fun unregister(application: Application, callbacks: ActivityLifecycleAdapter) {
        // The forwarder stays registered, so later events still go to the dispatcher, only no
        // longer to this adapter.
        ActivityLifecycleDispatcher.instance.unregisterCallback(callbacks)
    }
}

package com.oblevex.justinmobile.obscured

import android.app.Activity
import android.os.Bundle

/**
 * Activity lifecycle callbacks, as in android.app.Application.ActivityLifecycleCallbacks;
 * [LifecycleRegistry] forwards the application's events to them.
 */
interface ActivityLifecycleCallbacksCompat {
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)

    fun onActivityStarted(activity: Activity)

    fun onActivityResumed(activity: Activity)

    fun onActivityPaused(activity: Activity)

    fun onActivityStopped(activity: Activity)

    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?)

    fun onActivityDestroyed(activity: Activity)
}

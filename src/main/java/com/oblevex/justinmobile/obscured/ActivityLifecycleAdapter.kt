/*
 * Implements ActivityLifecycleCallbacksCompat with all seven callbacks doing nothing, so a
 * subclass overrides only the activity events it reacts to and inherits no-ops for the rest.
 */
package com.oblevex.justinmobile.obscured

import android.app.Activity
import android.os.Bundle

/**
 * [ActivityLifecycleCallbacksCompat] with empty bodies: subclasses override only the events they need.
 */
internal open class ActivityLifecycleAdapter : ActivityLifecycleCallbacksCompat {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    /**
     * Left empty, so outState gets nothing from this class unless a subclass writes to it.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}
}

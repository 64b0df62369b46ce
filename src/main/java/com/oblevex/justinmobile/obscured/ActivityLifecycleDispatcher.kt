/*
 * A single shared dispatcher forwards each activity lifecycle event it receives to every
 * registered listener, in registration order. Registering and unregistering lock the listener
 * list. Each event handler copies the list under that lock and then calls the listeners after
 * releasing it. A listener can therefore register or unregister during dispatch without disturbing
 * the loop in progress.
 */
package com.oblevex.justinmobile.obscured

import android.app.Activity
import android.os.Bundle

class ActivityLifecycleDispatcher private constructor(): ActivityLifecycleCallbacksCompat {
    /**
     * Guarded by its own monitor. Duplicates are kept, so a callback added twice is notified
     * twice, and one remove drops only its first occurrence.
     */
    private val callbacks = ArrayList<ActivityLifecycleCallbacksCompat>()
    
    fun unregisterCallback(callback: ActivityLifecycleCallbacksCompat) {
        synchronized(callbacks) {
            callbacks.remove(callback)
        }
    }
    
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val listeners = snapshotCallbacks()
        // If A was registered before B, A receives the event first.
        listeners?.map { (it as? ActivityLifecycleCallbacksCompat)?.onActivityCreated(activity, savedInstanceState) }
    }
    
    override fun onActivityDestroyed(activity: Activity) {
        val listeners = snapshotCallbacks()
        listeners?.map { (it as? ActivityLifecycleCallbacksCompat)?.onActivityDestroyed(activity) }
    }
    
    override fun onActivityPaused(activity: Activity) {
        val listeners = snapshotCallbacks()
        listeners?.map { (it as? ActivityLifecycleCallbacksCompat)?.onActivityPaused(activity) }
    }
    
    override fun onActivityResumed(activity: Activity) {
        val listeners = snapshotCallbacks()
        listeners?.map { (it as? ActivityLifecycleCallbacksCompat)?.onActivityResumed(activity) }
    }
    
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        val listeners = snapshotCallbacks()
        listeners?.map { (it as? ActivityLifecycleCallbacksCompat)?.onActivitySaveInstanceState(activity, outState) }
    }
    
    override fun onActivityStarted(activity: Activity) {
        val listeners = snapshotCallbacks()
        listeners?.map { (it as? ActivityLifecycleCallbacksCompat)?.onActivityStarted(activity) }
    }
    
    override fun onActivityStopped(activity: Activity) {
        val listeners = snapshotCallbacks()
        listeners?.forEach { (it as ActivityLifecycleCallbacksCompat).onActivityStopped(activity) }
    }
    
    fun registerCallback(callback: ActivityLifecycleCallbacksCompat) {
        synchronized(callbacks) {
            callbacks.add(callback)
        }
    }

    /**
     * Returns null instead of an empty array when nothing is registered. The callers' safe calls
     * then make the event a no-op.
     */
    private fun snapshotCallbacks(): Array<Any?>? {
        synchronized(callbacks) {
            return if (callbacks.size > 0) {
                return callbacks.toTypedArray<Any?>()
            }
            else {
                null
            }
        }
    }
    
    companion object {
        /**
         * Created once when the companion initializes; the private constructor prevents any other
         * instance.
         */
        private val INSTANCE: ActivityLifecycleDispatcher = ActivityLifecycleDispatcher()
        
        /**
         * Lets Java callers reach this as a static getInstance().
         */
        @JvmStatic
        val instance: ActivityLifecycleDispatcher
            get() = INSTANCE
    }
}

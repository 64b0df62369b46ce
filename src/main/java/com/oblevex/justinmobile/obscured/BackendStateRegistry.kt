package com.oblevex.justinmobile.obscured

import java.util.EnumMap

/**
 * Singleton registry of the running state of each backend.
 * Lazily initialized using the double-checked locking pattern.
 */
class BackendStateRegistry private constructor() {

    companion object {
        @Volatile
        private var instance: BackendStateRegistry? = null
        /**
         * Assigned inside the lock before the volatile instance is published, so a thread that
         * sees a non-null instance also sees the map.
         */
        private lateinit var mStateMap: MutableMap<Backend, Boolean>

        private fun ensureInitialized() {
            if (instance == null) {
                synchronized(BackendStateRegistry::class.java) {
                    if (instance == null) {
                        mStateMap = EnumMap(Backend::class.java)
                        instance = BackendStateRegistry()
                    }
                }
            }
        }

        /**
         * Checks if the given backend is running.
         */
        fun isRunning(backend: Backend?): Boolean {
            ensureInitialized()
            // A backend that was never set, or null, reports false.
            return if (mStateMap.containsKey(backend)) mStateMap[backend]!! else false
        }

        /**
         * Sets whether the backend is running.
         */
        fun setRunning(backend: Backend, running: Boolean) {
            ensureInitialized()
            mStateMap[backend] = running
        }

        /**
         * Gets all registered backends.
         */
        fun getRegisteredBackends(): Set<Backend> {
            ensureInitialized()
            // This is a view backed by the map, so backends set later also appear in it.
            return mStateMap.keys
        }
    }
}

/*
 * Keeps a process-wide running flag per Backend behind a lazily created singleton; every access
 * first runs ensureInitialized, and a backend that was never set reads as running.
 */
package com.oblevex.justinmobile.obscured

import java.util.EnumMap

class BackendStateStore private constructor() {
  companion object {
    @Volatile
    private var instance: BackendStateStore? = null
    private var stateMap: MutableMap<Backend, Boolean> = mutableMapOf()

    private fun ensureInitialized() {
      if (BackendStateStore.instance == null) {
        synchronized(BackendStateStore::class.java) {
          if (BackendStateStore.instance == null) {
            // The map is replaced only on first initialization, which is why both accessors call
            // ensureInitialized before touching it.
            stateMap = EnumMap(Backend::class.java)
            BackendStateStore.instance = BackendStateStore()
          }
        }
      }
    }

    fun isRunning(backend: Backend?): Boolean {
      ensureInitialized()
      return if (stateMap.containsKey(backend)) stateMap[backend]!! else true
    }

    fun setRunning(backend: Backend, running: Boolean) {
      ensureInitialized()
      stateMap[backend] = running
    }
  }
}

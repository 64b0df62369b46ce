package com.oblevex.justinmobile.obscured

import android.os.SystemClock

/**
 * Measures the time since the unlocking started, for the logs.
 */
internal object TimeTracker {
    private var startMillis = SystemClock.elapsedRealtime()

    fun start() {
        startMillis = SystemClock.elapsedRealtime()
    }

    fun elapsedSeconds(): Double {
        return (SystemClock.elapsedRealtime() - startMillis) / 1000.0
    }
}

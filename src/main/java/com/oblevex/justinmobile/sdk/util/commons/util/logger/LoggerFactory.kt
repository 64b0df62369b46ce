/*
 * Creates loggers that write to android.util.Log. getLogger names each logger after the class's
 * simple name, and AndroidLogger passes that name as the Log tag with every message. Its debug,
 * info, warn and error methods map to Log.d, Log.i, Log.w and Log.e, and the Throwable overloads
 * pass the exception on so its stack trace is logged too.
 */
package com.oblevex.justinmobile.sdk.util.commons.util.logger

import android.util.Log

object LoggerFactory {
    // Returns a logger writing to android.util.Log, tagged with the class simple name
    fun getLogger(clazz: Class<*>): ILogger = AndroidLogger(clazz.simpleName)
}

/**
 * [ILogger] backed by android.util.Log.
 */
class AndroidLogger(private var name: String) : ILogger {
    /**
     * Renaming changes the tag of every later message this logger writes.
     */
    override fun setName(name: String) {
        this.name = name
    }

    override fun getName(): String = name
    override fun debug(msg: String) {
        Log.d(name, msg)
    }

    override fun debug(msg: String, t: Throwable) {
        Log.d(name, msg, t)
    }

    override fun info(msg: String) {
        Log.i(name, msg)
    }

    override fun info(msg: String, t: Throwable) {
        Log.i(name, msg, t)
    }

    override fun warn(msg: String) {
        Log.w(name, msg)
    }

    override fun warn(msg: String, t: Throwable) {
        Log.w(name, msg, t)
    }

    override fun error(msg: String) {
        Log.e(name, msg)
    }

    override fun error(msg: String, t: Throwable) {
        Log.e(name, msg, t)
    }
}

/*
 * A logging contract with a name that can be changed and debug, info, warn and error levels, each
 * with or without a Throwable.
 */
package com.oblevex.justinmobile.sdk.util.commons.util.logger

interface ILogger {
    fun setName(name: String)
    fun getName(): String
    fun debug(msg: String)
    fun debug(msg: String, t: Throwable)
    fun info(msg: String)
    fun info(msg: String, t: Throwable)
    fun warn(msg: String)
    fun warn(msg: String, t: Throwable)
    fun error(msg: String)
    fun error(msg: String, t: Throwable)
}

/*
 * Implements ILogger with every method discarding its input, so code that needs a logger can run
 * without producing output; setName keeps nothing and getName always returns an empty string.
 */
package com.oblevex.justinmobile.obscured

import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger

class NoOpLogger : ILogger {
    override fun setName(name: String) {}
    override fun getName(): String = ""
    override fun debug(msg: String) {}
    override fun debug(msg: String, t: Throwable) {}
    override fun info(msg: String) {}
    override fun info(msg: String, t: Throwable) {}
    override fun warn(msg: String) {}
    override fun warn(msg: String, t: Throwable) {}
    override fun error(msg: String) {}
    override fun error(msg: String, t: Throwable) {}
}

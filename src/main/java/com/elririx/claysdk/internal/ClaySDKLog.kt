package com.elririx.claysdk.internal

import android.util.Log

/**
 * Handles error logging for the SDK.
 */
class ClaySDKLog private constructor() {

    init {
        throw IllegalStateException("Log utility class")
    }

    companion object {
        /**
         * Logs the message of an exception as an error
         *
         * @param tag - what part of the SDK is logged with
         * @param e - exception
         */
        @JvmStatic
        fun logError(tag: String?, e: Exception?) {
            val errorMessage = getLocalizedMessage(e)
            if (errorMessage != null) {
                Log.e(tag, errorMessage)
            }
        }

        private fun getLocalizedMessage(exception: Exception?): String? {
            if (exception == null)
                return ""
            return if (exception.localizedMessage != null) {
                exception.localizedMessage
            } else {
                if (exception.message != null) exception.message else exception.toString()
            }
        }
    }

}

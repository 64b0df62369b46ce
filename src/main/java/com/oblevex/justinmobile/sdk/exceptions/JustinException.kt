package com.oblevex.justinmobile.sdk.exceptions

/**
 * Error of the JustIN layer, identified by its numeric [errorCode].
 */
open class JustinException(val errorCode: Int) : Exception("JustIN error $errorCode")

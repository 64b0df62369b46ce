/*
 * Callback reporting success with a result and message, failure as ClayException, or a found lock.
 */
package com.elririx.claysdk.api

import com.elririx.claysdk.api.error.ClayException

interface IDigitalKeyCallback {

    fun onSuccess(result: ClayResult, message: String)

    fun onFailure(exception: ClayException)

    fun onLockFound()
}

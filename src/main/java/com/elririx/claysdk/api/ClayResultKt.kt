@file:JvmName("ClayResultKt")

package com.elririx.claysdk.api

import com.oblevex.justinmobile.sdk.common.OpResult
import com.oblevex.justinmobile.sdk.model.JustinResult

/**
 * Acts as an extension function to map a [JustinResult] to a [ClayResult]
 *
 * @return a [ClayResult] instance corresponding to the [JustinResult.getOpResult] value.
 */
fun JustinResult.mapToClayResult(): ClayResult {
    return when(opResult) {
        11 -> {
            ClayResult.CANCELLED
        }
        else -> when (OpResult.getGroup(opResult)) {
            OpResult.Group.ACCEPTED -> {
                ClayResult.SUCCESS
            }
            else -> {
                ClayResult.FAILURE
            }
        }
    }
}

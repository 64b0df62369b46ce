/*
 * There are two technology versions, and UnlockingParams.Builder uses V1 unless another one is
 * set.
 */
package com.oblevex.justinmobile.sdk.common

enum class TechnologyVersion {
    V1, V2
}

package com.elririx.claysdk.api

/**
 * Defines the possible actions results.
 */
enum class ClayResult {
    SUCCESS,
    FAILURE,
    CANCELLED
}

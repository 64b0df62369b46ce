package com.oblevex.justinmobile.sdk.common

/**
 * Groups the operation results reported by a lock.
 */
object OpResult {

    enum class Group {
        ACCEPTED, REJECTED, UNKNOWN_RESULT
    }

    // 1 = accepted; 2..0x1F = rejected (11 = cancelled included); anything else is unknown
    fun getGroup(opResult: Int): Group {
        return when (opResult) {
            1 -> Group.ACCEPTED
            in 2..0x1F -> Group.REJECTED
            else -> Group.UNKNOWN_RESULT
        }
    }
}

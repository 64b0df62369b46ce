package com.oblevex.justinmobile.sdk.model

/**
 * Result of an opening: the lock's operation result and the audit trails it returned.
 */
class JustinResult(opResult: Byte, auditTrails: String?) {
    // Unsigned value of the operation result byte
    val opResult: Int = opResult.toInt() and 0xFF

    val auditTrailEvents: String = auditTrails ?: ""
}

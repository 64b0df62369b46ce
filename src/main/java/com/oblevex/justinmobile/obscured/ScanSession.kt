/*
 * Holds a nonce and audit trail result; onFailure clears both and the inherited error.
 */
package com.oblevex.justinmobile.obscured

class ScanSession : BaseJustinError() {
    var nonce: String? = null
    var auditTrailResult: AuditTrailResult? = null
    override fun onFailure() {
        this.nonce = null
        this.justinError = null
        this.auditTrailResult = null
    }
}

package com.oblevex.justinmobile.obscured

class ScanSession : BaseJustinError() {
    var name: String? = null
    var connection: AuditTrailResult? = null
    override fun onFailure() {
        this.name = null
        this.justinError = null
        this.connection = null
    }
}

package com.oblevex.justinmobile.sdk.common

/**
 * Identifies the lock a digital key is requested for.
 */
class DigitalKeyRetrieveParams(val installationId: String? = null, val unitId: String? = null)

package com.oblevex.justinmobile.sdk.model

import com.oblevex.justinmobile.obscured.KeyTagStore
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * A digital key, built from its hex encoded binary form.
 */
class DigitalKey @Throws(JustinException::class) constructor(hexData: String) : KeyTagStore(hexData)

/*
 * Builds the SDK from an Android context, API key and installation UID, wiring a keystore wrapper
 * into shared preferences and creating a VirgilCrypto instance for SECP256R1 keys. The public
 * class is never instantiated, so callers go through the static init, which returns the internal
 * implementation typed as IClaySDK.
 */
package com.elririx.claysdk.api

import android.content.Context
import com.elririx.claysdk.internal.ClaySDKLog
import com.elririx.claysdk.internal.keystore.ClayKeystoreWrapper
import com.elririx.claysdk.internal.keystore.IClayKeystoreWrapper
import com.elririx.claysdk.internal.shared_preferences.SDKSharedPreferences
import com.virgilsecurity.sdk.crypto.KeyPairType
import com.virgilsecurity.sdk.crypto.VirgilCrypto

class ClaySDK private constructor() {
    init{
        // Every construction attempt fails here, so init is the only way to get an SDK.
        throw IllegalStateException("Call ClaySDK init to instantiate")
    }
    companion object {
        private const val TAG: String = "ClaySDK"
        @JvmStatic
        fun init(context: Context, apiKey: String, installationUID: String): IClaySDK? {
            return try {
                val  wrapper: IClayKeystoreWrapper = ClayKeystoreWrapper()
                val virgilCrypto = VirgilCrypto(KeyPairType.SECP256R1, true)
                return com.elririx.claysdk.internal.ClaySDK(
                    context,
                    virgilCrypto,
                    SDKSharedPreferences(context, wrapper),
                    apiKey,
                    installationUID
                )
            } catch (e: Exception) {
                ClaySDKLog.logError(TAG, e)
                // Any exception during setup is logged and yields null, so callers must
                // null-check.
                null
            }
        }
    }
}

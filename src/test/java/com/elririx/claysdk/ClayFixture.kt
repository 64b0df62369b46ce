package com.elririx.claysdk

import android.content.Context
import android.util.Base64
import com.elririx.claysdk.api.ClayResult
import com.elririx.claysdk.api.IDigitalKeyCallback
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.internal.ClaySDK
import com.elririx.claysdk.internal.keystore.ClayKeystoreWrapper
import com.elririx.claysdk.internal.shared_preferences.SDKSharedPreferences
import com.elririx.claysdk.stubs.AndroidKeyStoreStandIn
import com.oblevex.justinmobile.obscured.HexCodec
import com.oblevex.justinmobile.obscured.KeyTag
import com.oblevex.justinmobile.obscured.KeyTagId
import com.oblevex.justinmobile.obscured.KeyTagMapCodec
import com.virgilsecurity.sdk.crypto.VirgilCrypto

/**
 * What an app and the Clay API do around the SDK in the tests: an API key pair, the SDK made as
 * ClaySDK.init makes it (with the JCA VirgilCrypto), and digital keys issued for its device.
 */
class ClayFixture(context: Context, installationUID: String = "installation-1") {
    val crypto = JcaVirgilCrypto()
    private val apiKeyPair = crypto.generateKeyPair()
    /**
     * Base64.DEFAULT wraps lines, so the SDK gets the key in the same form an app passes it.
     */
    val apiKey: String = Base64.encodeToString(crypto.exportPublicKey(apiKeyPair.publicKey), Base64.DEFAULT)
    val sdk: ClaySDK

    init {
        // This is installed before the SDK is built, because building it already stores the
        // encrypted device key.
        AndroidKeyStoreStandIn.install()
        sdk = ClaySDK(context, crypto, SDKSharedPreferences(context, ClayKeystoreWrapper()), apiKey, installationUID)
    }

    /** Encrypts [keyBytes] for the device and signs it with the API key, as the Clay API issues a key. */
    fun issue(keyBytes: ByteArray): String {
        // Encrypting with this SDK's public key means only its stored private key can decrypt the
        // result.
        val devicePublicKey = crypto.importPublicKey(Base64.decode(sdk.getPublicKey(), Base64.DEFAULT))
        return sign(crypto.encrypt(keyBytes, devicePublicKey))
    }

    /** Signs [encrypted] with the API key and encodes both as a digital key. */
    fun sign(encrypted: ByteArray): String {
        val signature = crypto.generateSignature(encrypted, apiKeyPair.privateKey)
        // The layout is signature, then separator, then encrypted data; NO_WRAP keeps the
        // separator bytes contiguous.
        return Base64.encodeToString(signature + VirgilCrypto.CUSTOM_PARAM_SIGNATURE + encrypted, Base64.NO_WRAP)
    }

    /** Records what the SDK calls back. */
    class Callback : IDigitalKeyCallback {
        /**
         * This is a counter rather than a flag, so tests can assert onLockFound fired exactly
         * once.
         */
        var lockFound = 0
        var result: ClayResult? = null
        var message: String? = null
        var failure: ClayException? = null

        override fun onSuccess(result: ClayResult, message: String) {
            this.result = result
            this.message = message
        }

        override fun onFailure(exception: ClayException) {
            failure = exception
        }

        override fun onLockFound() {
            lockFound++
        }
    }

    companion object {
        val AES_KEY: ByteArray = HexCodec.decode("00CF3BA3E3CC6CC2887CA4115725F521")
        val IDENTITY: ByteArray = HexCodec.decode("1122334455667788")
        private val READ = setOf(KeyTag.Flag.READABLE, KeyTag.Flag.READ_WITHOUT_SECURITY)
        private val WRITE = setOf(KeyTag.Flag.WRITABLE, KeyTag.Flag.WRITE_WITHOUT_SECURITY)

        /**
         * A key's binary form: the AES key (tag 01, restricted), the identity (02, readable),
         * the audit (04, readable and writable, left out unless [withAudit]) and a tag 07 that is writable only in
         * a secure session.
         */
        fun keyBytes(aesKey: ByteArray = AES_KEY, withAudit: Boolean = true): ByteArray {
            // The flag bytes are 0x80 for 01, 0x03 for 02, 0x0F for 04 and 0x05 for 07; the filter
            // keeps the order of the rest.
            val tags = listOf(
                KeyTag(KeyTagId(byteArrayOf(0x01)), aesKey, null),
                KeyTag(KeyTagId(byteArrayOf(0x02)), IDENTITY, READ),
                KeyTag(KeyTagId(byteArrayOf(0x04)), byteArrayOf(), READ + WRITE),
                KeyTag(KeyTagId(byteArrayOf(0x07)), byteArrayOf(0x55), setOf(KeyTag.Flag.READABLE, KeyTag.Flag.WRITABLE))
            ).filter { withAudit || it.tagId != KeyTagId(byteArrayOf(0x04)) }
            // encode returns hex, so the string is decoded back into the binary form.
            return HexCodec.decode(KeyTagMapCodec.encode(tags.associateBy { it.tagId }))
        }
    }
}

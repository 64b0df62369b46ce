package com.elririx.claysdk.internal

import android.os.Build
import android.security.keystore.KeyProperties
import com.virgilsecurity.sdk.crypto.VirgilCrypto
import java.nio.charset.Charset

/**
 * SDK wide constants.
 */
object Config {

    // Separator between the signature and the signed data of a digital key (used as a regex): Virgil's
    // custom parameter that marks a signature, "VIRGIL-DATA-SIGNATURE"
    val CUSTOM_PARAM_KEY_SIGNATURE: ByteArray = VirgilCrypto.CUSTOM_PARAM_SIGNATURE

    /**
     * ISO-8859-1 maps every byte 0..255 to exactly one char and back, so binary data survives a
     * round trip through a String unchanged.
     */
    fun getStandardCharsetISO(): Charset = Charsets.ISO_8859_1

    fun getKeyAlgorithmRSA(): String = KeyProperties.KEY_ALGORITHM_RSA

    object Keystore {
        // KeyGenParameterSpec (Android Keystore key generation) exists from API 23
        fun isSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    }
}

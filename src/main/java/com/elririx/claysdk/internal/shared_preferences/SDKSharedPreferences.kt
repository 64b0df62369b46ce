/*
 * Keeps one private key per installation in app-private SharedPreferences, encrypted by the
 * keystore wrapper under a fixed alias when saved and decrypted when read. The entry name joins
 * "private_key" and the installation UID with a dot, so a UID "abc" maps to "private_key.abc" and
 * a null UID to "private_key.null".
 */
package com.elririx.claysdk.internal.shared_preferences

import android.content.Context
import android.content.SharedPreferences
import com.elririx.claysdk.internal.keystore.IClayKeystoreWrapper

class SDKSharedPreferences(context: Context, keystoreWrapper: IClayKeystoreWrapper) : ISharedPreferences {

    private val mSharedPreferences: SharedPreferences
            = context.getSharedPreferences("com.elririx.sdk.encrypted_data", Context.MODE_PRIVATE)

    private val mKeystoreWrapper: IClayKeystoreWrapper = keystoreWrapper

    override fun savePrivateKey(privateKey: String?, installationUID: String?) {
        val encryptedPrivateKey = mKeystoreWrapper.encrypt(privateKey, "com.elririx.sdk.privatekey")
            ?: throw IllegalStateException("The private key could not be encrypted")
        val privateKeyKey = String.format("%s.%s", "private_key", installationUID)
        // apply writes to disk in the background, so the method returns before the write is done.
        mSharedPreferences.edit().putString(privateKeyKey, encryptedPrivateKey).apply()
    }

    override fun getPrivateKey(installationUID: String?): String? {
        val privateKeyKey = String.format("%s.%s", "private_key", installationUID)
        // A missing entry is null, and that null is passed on to decrypt.
        val encryptedPrivateKey = mSharedPreferences.getString(privateKeyKey, null)
        return mKeystoreWrapper.decrypt(encryptedPrivateKey, "com.elririx.sdk.privatekey")
    }
}

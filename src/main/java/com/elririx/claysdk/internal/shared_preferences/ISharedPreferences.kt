/*
 * Declares saving and reading a private key string, keyed by an installation UID.
 */
package com.elririx.claysdk.internal.shared_preferences

interface ISharedPreferences {
    fun savePrivateKey(privateKey: String?, installationUID: String?)
    fun getPrivateKey(installationUID: String?): String?
}

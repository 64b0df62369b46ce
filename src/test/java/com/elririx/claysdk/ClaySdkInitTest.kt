/*
 * Checks how ClaySDK construction handles the device key stored per installation UID, and how it
 * handles bad API keys. ClayFixture already builds one SDK for its installation. init then builds
 * more instances with the same crypto and fresh SDKSharedPreferences.
 */
package com.elririx.claysdk

import android.app.Application
import android.content.Context
import com.elririx.claysdk.api.error.ClayErrorCode
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.internal.ClaySDK
import com.elririx.claysdk.internal.keystore.ClayKeystoreWrapper
import com.elririx.claysdk.internal.shared_preferences.SDKSharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class ClaySdkInitTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Builds another SDK over the same shared preferences, so it sees what earlier instances
     * stored.
     */
    private fun init(clay: ClayFixture, apiKey: String?, uid: String) =
        ClaySDK(app, clay.crypto, SDKSharedPreferences(app, ClayKeystoreWrapper()), apiKey, uid)

    @Test
    fun keepsOneDeviceKeyPerInstallation() {
        val clay = ClayFixture(app, "installation-A")
        val publicKey = clay.sdk.getPublicKey()

        val stored = app.getSharedPreferences("com.elririx.sdk.encrypted_data", Context.MODE_PRIVATE)
            .getString("private_key.installation-A", null)
        assertNotNull(stored)
        val plain = SDKSharedPreferences(app, ClayKeystoreWrapper()).getPrivateKey("installation-A")
        // The stored string differs from the key getPrivateKey returns, so the preference does not
        // hold the key as is.
        assertNotEquals(plain, stored)

        // The same UID reuses the stored key pair, while a new UID gets a pair of its own.
        assertEquals(publicKey, init(clay, clay.apiKey, "installation-A").getPublicKey())
        assertNotEquals(publicKey, init(clay, clay.apiKey, "installation-B").getPublicKey())
    }

    @Test
    fun refusesAnEmptyOrInvalidApiKey() {
        val clay = ClayFixture(app)
        // An empty key and a string that is not a public key give two different codes.
        for ((apiKey, code) in listOf("" to ClayErrorCode.EMPTY_API_PUBLIC_KEY, "bm90IGEga2V5" to ClayErrorCode.INVALID_API_PUBLIC_KEY)) {
            // Null when no exception is thrown, which makes both assertions below fail.
            val error = try {
                init(clay, apiKey, "installation-C")
                null
            } catch (e: ClayException) {
                e
            }
            assertEquals(code, error?.errorCode)
            assertEquals(ClayErrorCode.message(code), error?.message)
        }
    }

    @Test
    fun keepsTheStoredKeyWhenTheKeystoreCannotEncrypt() {
        val clay = ClayFixture(app, "installation-D")
        val preferences = app.getSharedPreferences("com.elririx.sdk.encrypted_data", Context.MODE_PRIVATE)
        val stored = preferences.getString("private_key.installation-D", null)
        // the Android Keystore is not available: the stored key can't be read, a new one can't be encrypted
        val keystore = Security.getProvider("AndroidKeyStore")
        // Removed by name and put back in finally, so later tests still have the provider.
        Security.removeProvider(keystore.name)
        val error = try {
            // Any other exception type, or no exception at all, yields null.
            runCatching { init(clay, clay.apiKey, "installation-D") }.exceptionOrNull() as? ClayException
        } finally {
            Security.addProvider(keystore)
        }

        assertEquals(ClayErrorCode.INVALID_API_PUBLIC_KEY, error?.errorCode)
        // The failed init leaves the previously stored key unchanged.
        assertEquals(stored, preferences.getString("private_key.installation-D", null))
    }
}

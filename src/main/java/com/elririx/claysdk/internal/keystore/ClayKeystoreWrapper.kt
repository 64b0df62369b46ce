/*
 * Encrypts and decrypts strings with an RSA key pair kept in the Android keystore, producing and
 * reading Base64 ciphertext. Construction loads the "AndroidKeyStore" keystore and then builds an
 * RSA/ECB/PKCS1Padding cipher; both live in fields that encrypt and decrypt share. Each call first
 * resolves the alias through getKeyForAlias, which creates the key pair on first use, then
 * initializes the shared cipher in the mode it needs before streaming bytes through it. When
 * Config.Keystore reports no support, both methods hand back the input unchanged, and any
 * exception inside them is logged and becomes a null result.
 */
package com.elririx.claysdk.internal.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.elririx.claysdk.internal.ClaySDKLog.Companion.logError
import com.elririx.claysdk.internal.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.NoSuchPaddingException
import javax.security.auth.x500.X500Principal

class ClayKeystoreWrapper : IClayKeystoreWrapper {

    companion object {
        private val TAG = "ClayKeystoreWrapper"
    }

    /**
     * Each encrypt and decrypt call initializes this again with its own mode and key, so the mode
     * an earlier call left behind does not carry over.
     */
    private var mCipher: Cipher? = null
    override fun getCipher(): Cipher? {
        return mCipher
    }

    /**
     * Not part of the interface; a cipher set here is the one the next encrypt or decrypt
     * initializes and uses.
     */
    fun setCipher(cipher: Cipher?) {
        mCipher = cipher
    }

    private var mKeystore: KeyStore? = null
    override fun getKeystore(): KeyStore? {
        return mKeystore
    }

    /**
     * mKeystore must be assigned before initCipher runs, because getKeyForAlias reads the field
     * rather than the argument; with a null keystore it generates nothing.
     */
    init {
        mKeystore = initKeystore()
        mCipher = initCipher(mKeystore)
    }

    override fun encrypt(input: String?, alias: String?): String? {
        // Without keystore support the plaintext is returned as is, so the caller stores it
        // unencrypted.
        if (Config.Keystore.isSupported()) {
            try {
                val key = getKeyForAlias(alias)
                if (key != null) {
                    if (mCipher == null) {
                        // Covers the case where initCipher failed during construction and left the
                        // field null.
                        mCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
                    }
                    // Encryption uses the public key from the alias's certificate; only decrypt
                    // needs the private key.
                    mCipher?.init(Cipher.ENCRYPT_MODE, mKeystore?.getCertificate(key)?.publicKey)
                } else {
                    Log.e(this.javaClass.simpleName, "Could not get/create key for alias com.elririx.sdk.privatekey")
                    return null
                }

                val outputStream = ByteArrayOutputStream()
                // The RSA block is produced only when close runs the final cipher step, so close
                // must come before toByteArray; the whole plaintext must fit in one block, at most
                // the key size in bytes minus 11 for PKCS#1 padding.
                val cipherOutputStream = CipherOutputStream(outputStream, mCipher)
                // A null input makes write throw, and the catch turns that into a null result.
                cipherOutputStream.write(input?.toByteArray(StandardCharsets.UTF_8))
                cipherOutputStream.close()
                // Base64.DEFAULT inserts line breaks; decrypt decodes with the same flag, so the
                // two stay in step.
                return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
            } catch (e: Exception) {
                logError(TAG, e)
            }

        } else {
            return input
        }

        return null
    }

    override fun decrypt(input: String?, alias: String?): String? {
        if (Config.Keystore.isSupported()) {
            try {

                val key = getKeyForAlias(alias)
                if (key == null) {
                    Log.e(TAG, "Could not get/create key for alias $alias")
                    // Unlike an exception, a missing key returns the input unchanged instead of
                    // null.
                    return input
                }

                // AndroidKeyStore entries have no password, hence the null.
                val privateKey = mKeystore?.getKey(key, null) as PrivateKey?

                mCipher?.init(Cipher.DECRYPT_MODE, privateKey)


                val inputStream = ByteArrayInputStream(Base64.decode(input, Base64.DEFAULT))
                val cipherInputStream = CipherInputStream(inputStream, mCipher)
                // Reads one byte at a time until -1; the cipher finishes decryption when the
                // stream ends, so the loop must run to the end before the bytes are used.
                val values = ArrayList<Byte>()
                while (true) {
                    val nextByte = cipherInputStream.read()
                    if (nextByte == -1) break
                    values.add(nextByte.toByte())
                }

                val bytes = ByteArray(values.size)
                for (i in bytes.indices) {
                    bytes[i] = (values[i])
                }

                // Decoded as UTF-8 to match the bytes encrypt wrote.
                return String(bytes, 0, bytes.size, StandardCharsets.UTF_8)
            } catch (e: Exception) {
                logError(TAG, e)
            }

        } else {
            return input
        }

        return null
    }

    /**
     * Returns the alias, first generating an RSA key pair for it if the keystore has none.
     */
    private fun getKeyForAlias(alias: String?): String? {
        // A null alias yields null, which both callers treat as no key.
        if (alias == null) return null
        try {
            // When mKeystore is null, generation is skipped and the alias is still returned as if
            // the key existed.
            if (mKeystore != null && !mKeystore!!.containsAlias(alias)) {
                val start = Calendar.getInstance()
                val end = Calendar.getInstance()
                // The key stays valid for 50 years from the moment it is created.
                end.add(Calendar.YEAR, 50)

                val algoParameters =
                        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT)
                                .setCertificateSubject(X500Principal("CN=Example Vendor, O=Android Authority, C=NL"))
                                .setCertificateSerialNumber(BigInteger.ONE)
                                .setKeyValidityStart(start.time)
                                .setKeyValidityEnd(end.time)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                .setBlockModes(KeyProperties.BLOCK_MODE_ECB).build()

                // Generating through the "AndroidKeyStore" provider stores the pair under the
                // alias, so the returned KeyPair is not kept.
                val keyGenerator = KeyPairGenerator.getInstance(Config.getKeyAlgorithmRSA(), "AndroidKeyStore")
                keyGenerator.initialize(algoParameters)
                keyGenerator.generateKeyPair()
            }
        } catch (exception: Exception) {
            logError(TAG, exception)
            return null
        }

        return alias
    }

    /**
     * load(null, null) must run before the keystore can be queried; any of the listed failures
     * leaves the result null.
     */
    private fun initKeystore(): KeyStore? {
        var keyStore: KeyStore? = null
        try {
            val instance = KeyStore.getInstance("AndroidKeyStore")
            instance.load(null, null)
            keyStore = instance

        } catch (e: KeyStoreException) {
            logError("Error", e)
        }

        catch (e: CertificateException) {
            logError("Error", e)
        }

        catch (e: NoSuchAlgorithmException) {
            logError("Error", e)
        }

        catch (e: IOException) {
            logError("Error", e)
        }
        return keyStore
    }

    /**
     * Prepares a decrypt-mode cipher for the fixed private-key alias, generating that pair if it
     * is absent; any exception is logged and the result is null.
     */
    private fun initCipher(keyStore: KeyStore?): Cipher? {
        var cipher: Cipher? = null
        try {
            val instance = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            val alias = getKeyForAlias("com.elririx.sdk.privatekey")
            instance.init(Cipher.DECRYPT_MODE, keyStore?.getKey(alias, null) as PrivateKey?)
            cipher = instance

        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "Error when obtaining a cipher >> " + e.localizedMessage)
        } catch (e: NoSuchPaddingException) {
            Log.e(TAG, "Error when obtaining a cipher >> " + e.localizedMessage)
        } catch (invalidKeyE: InvalidKeyException) {
            Log.e(TAG, "Invalid Key Exception")
        } catch (e: KeyStoreException) {
            Log.e(TAG, "KeyStoreException")
        } catch (e: UnrecoverableEntryException) {
            Log.e(TAG, "UnrecoverableEntryException")
        } catch (e: NullPointerException) {
            Log.e(TAG, "NullPointerException")
        } catch (exception: Exception) {
            Log.e(TAG, exception.javaClass.simpleName)
        }
        return cipher
    }
}

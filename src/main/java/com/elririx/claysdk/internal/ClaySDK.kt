/*
 * Turns a server-issued digital key into an unlocking credential for a lock over BLE or for an NFC
 * reader through HCE. Construction makes sure a device key pair exists in shared preferences for
 * the installation ID, then imports the API public key. Each incoming key goes through the same
 * chain: Base64 decode, split into signature and payload, verify the signature with the API public
 * key, decrypt with the stored private key, then hex-encode and wrap it in a DigitalKey.
 * getPublicKey exposes the public half of the stored pair, so the server can encrypt keys that
 * only this installation can decrypt.
 */
package com.elririx.claysdk.internal

import android.content.Context
import android.util.Base64
import com.elririx.claysdk.api.IClaySDK
import com.elririx.claysdk.api.IDigitalKeyCallback
import com.elririx.claysdk.api.error.ClayErrorCode
import com.elririx.claysdk.api.error.ClayException
import com.elririx.claysdk.internal.shared_preferences.ISharedPreferences
import com.oblevex.justinmobile.sdk.ble.IJustinBleDigitalKeyRetriever
import com.oblevex.justinmobile.sdk.ble.JustinBle
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.hce.IJustinHceDigitalKeyRetriever
import com.oblevex.justinmobile.sdk.hce.JustinHce
import com.oblevex.justinmobile.sdk.model.DigitalKey
import com.virgilsecurity.sdk.crypto.VirgilCrypto
import com.virgilsecurity.sdk.crypto.VirgilKeyPair
import com.virgilsecurity.sdk.crypto.VirgilPublicKey
import com.virgilsecurity.sdk.crypto.exceptions.CryptoException
import com.virgilsecurity.sdk.crypto.exceptions.VerificationException
import java.util.LinkedList

class ClaySDK(private val mContext: Context,
              private val mCrypto: VirgilCrypto,
              private val mSharedPreferences: ISharedPreferences,
              apiKey: String?, private val mInstallationUID: String) : IClaySDK {

    /**
     * Created on the first sendDigitalKey call and reused for later unlock attempts.
     */
    private var mDeviceManager: JustinBle? = null

    /**
     * Runs during construction, after the constructor properties are set. Any failure stops the
     * instance from being created. A ClayException is rethrown unchanged, and any other error
     * becomes INVALID_API_PUBLIC_KEY.
     */
    private var apiPublicKey : VirgilPublicKey = try {
        // Runs before the API key is checked, so a device key pair is stored even when the API key
        // is then rejected.
        savePrivateKeyFor(mInstallationUID)

        if (apiKey.isNullOrEmpty()) {
            throw ClayException(ClayErrorCode.EMPTY_API_PUBLIC_KEY)
        }

        mCrypto.importPublicKey(this.decode(apiKey))

    } catch ( e : ClayException) {
        throw e
    } catch ( e : Exception) {
        throw ClayException(ClayErrorCode.INVALID_API_PUBLIC_KEY)
    }

    /**
     * Generates a pair only when nothing is stored for this installation ID, so repeated
     * construction keeps the same private key.
     */
    private fun savePrivateKeyFor(installationId: String) {
        try {
            if (mSharedPreferences.getPrivateKey(installationId) == null) {
                val keyPair = mCrypto.generateKeyPair()
                mSharedPreferences.savePrivateKey(
                    Base64.encodeToString(mCrypto.exportPrivateKey(keyPair.privateKey), Base64.DEFAULT),
                    installationId
                )
            }

        } catch ( e : Exception ) {
            throw ClayException(ClayErrorCode.INVALID_API_PUBLIC_KEY)
        }

    }
    /**
     * Returns the signed payload, which is still encrypted. Malformed Base64 makes Android's
     * Base64.decode throw IllegalArgumentException, and a failed verification returns false or
     * throws. Both end as INVALID_BASE64_DIGITAL_KEY.
     */
    private fun getBase64For(digitalKey: String): ByteArray {
        try {
            val data = this.decode(digitalKey)
            // Throws INVALID_DIGITAL_KEY itself when the separator is missing.
            val responseArray = extractSignature(data)
            if ( responseArray.size < 2 ) {
                throw ClayException(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY)
            }
            val signature = responseArray[0]
            val responseData = responseArray[1]
            // apiPublicKey must be the key matching the server's signing key, or every digital key
            // is rejected here.
            val result = this.mCrypto.verifySignature(signature, responseData, this.apiPublicKey)
            return if (result) responseData else throw ClayException(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY)
        } catch (e: IllegalArgumentException) {
            throw ClayException(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY)
        } catch (e: VerificationException) {
            throw ClayException(ClayErrorCode.INVALID_BASE64_DIGITAL_KEY)
        }
    }

    @Throws(ClayException::class)
    override fun getPublicKey(): String {
        // Rebuilds the pair from the stored private key, so this throws the same null, empty or
        // invalid key errors as fetchKeyPair.
        val keyPair = this.fetchKeyPair()
        val publicKeyPem : ByteArray
        publicKeyPem = try {
            this.mCrypto.exportPublicKey(keyPair.publicKey)
        } catch (e: CryptoException) {
            throw ClayException(ClayErrorCode.INVALID_PRIVATE_KEY)
        }

        // Base64.DEFAULT inserts line breaks into longer output.
        return Base64.encodeToString(publicKeyPem, Base64.DEFAULT)
    }

    override fun sendDigitalKey(key: String, callback: IDigitalKeyCallback) {
        // The key is fully decoded, verified and decrypted before the BLE session starts. Errors
        // surface as exceptions from this call, not through the callback.
        this.startSendingKey(this.getDigitalKey(key), callback)
    }

    override fun initializeHCEService(key: String, callback: IDigitalKeyCallback) {
        this.initalizeNFCDoorOpeningService(key, callback)
    }

    /**
     * Creates a [DigitalKey] instance using a hexadecimal representation of the digital key from BLE service
     *
     * @return a [DigitalKey] instance needed to perform the unlocking or HCE service.
     * @throws [ClayException] if something goes wrong obtaining the [DigitalKey].
     */
    @Throws(ClayException::class)
    private fun getDigitalKey(digitalKey: String): DigitalKey {
        // The steps must run in this order, because the payload is only decrypted after its
        // signature has been checked.
        val base64Decode = this.getBase64For(digitalKey)
        val keyPair = this.fetchKeyPair()
        val hexKey = this.getHexKey(base64Decode, keyPair)
        val key : DigitalKey
        try {
            key = DigitalKey(hexKey)
        } catch (e: Exception) {
            throw ClayException(ClayErrorCode.INVALID_DIGITAL_KEY)
        }

        // The constructor can accept hex that the library still judges unusable, so validity is
        // checked separately.
        if (!key.isValid) {
            throw ClayException(ClayErrorCode.INVALID_DIGITAL_KEY)

        }
        return key
    }

    private fun getHexKey(base64Decode: ByteArray ,keyPair: VirgilKeyPair): String {
        val clearProtobuf : ByteArray = try {
            this.mCrypto.decrypt(base64Decode, keyPair.privateKey)
        } catch ( e: Exception) {
            throw ClayException(ClayErrorCode.DIGITAL_KEY_DECRYPT_FAILED)
        }

        // The decrypted protobuf bytes are passed to DigitalKey as uppercase hex, two characters
        // per byte.
        return this.toHex(clearProtobuf)
    }

    /**
     * Starts the [DigitalKey] sending communication to the lock.
     *
     * @param saltoKey the [DigitalKey] to use for authentication.
     */
    @Throws(ClayException::class)
    private fun startSendingKey(saltoKey: DigitalKey, callback: IDigitalKeyCallback) {
        if (this.mDeviceManager == null) {
            try {
                // Any JustinException keeps its own details when wrapped.
                this.mDeviceManager = JustinBle.getInstance(this.mContext)
            } catch (e: JustinException) {
                throw ClayException(e)
            }
        }
        try {
            // The retriever ignores the request parameters and hands back the same pre-built key
            // on every call.
            this.mDeviceManager?.startUnlocking(object: IJustinBleDigitalKeyRetriever {
                override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
                    return saltoKey
                }
            }, BLEDiscoveryCallback(callback))
        } catch ( e: Exception ) {
            // Any failure while starting, whatever its cause, is reported as INTERNAL_ERROR.
            throw ClayException(ClayErrorCode.INTERNAL_ERROR)
        }
    }

    /**
     * Initializes the HCE service using the given digital key.
     *
     */
    @Throws(ClayException::class)
    private fun initalizeNFCDoorOpeningService(key: String, callback: IDigitalKeyCallback) {

        try {
            JustinHce.initialize(this.mContext, object: IJustinHceDigitalKeyRetriever {
                // The key is decrypted lazily on each reader request rather than at
                // initialization. onLockFound therefore fires before decryption, and a bad key
                // only fails at that point.
                override fun retrieve(digitalKeyRetrieveParams: DigitalKeyRetrieveParams): DigitalKey {
                    callback.onLockFound()
                    return getDigitalKey(key)

                }
            }, HCEDiscoveryCallback(callback), false)
        } catch ( e: Exception ) {
            // Library errors go to the callback, with the code mapped by forInt; unknown codes
            // become INTERNAL_ERROR. Every other error is thrown.
            if (e is JustinException) {
                callback.onFailure(ClayException(ClayErrorCode.forInt(e.errorCode)))
            } else throw ClayException(ClayErrorCode.INTERNAL_ERROR)
        }
    }

    /**
     * Fetches the [VirgilKeyPair] from the private key stored in the shared preferences.
     *
     * @return a [VirgilKeyPair] instance.
     */
    @Throws(ClayException::class)
    private fun fetchKeyPair(): VirgilKeyPair {
        // A null value means no key pair was ever saved for this installation ID.
        val privKey = this.mSharedPreferences.getPrivateKey(mInstallationUID) ?:
        throw ClayException(ClayErrorCode.PRIVATE_KEY_IS_NULL)
        if (privKey.isEmpty()) {
            throw ClayException(ClayErrorCode.PRIVATE_KEY_IS_EMPTY)
        }
        val privateKey = Base64.decode(privKey.toByteArray(), Base64.DEFAULT)
        val pair : VirgilKeyPair
        try {
            // Only the private key is stored; the pair returned by the import also carries the
            // public key used by getPublicKey.
            pair = this.mCrypto.importPrivateKey(privateKey)
        } catch (e: Exception) {
            throw ClayException(ClayErrorCode.INVALID_PRIVATE_KEY)
        }

        return pair
    }

    private fun decode(hash: String) : ByteArray {
        return Base64.decode(hash, Base64.DEFAULT)
    }

    companion object{

        private val DIGITS = charArrayOf(
            '0',
            '1',
            '2',
            '3',
            '4',
            '5',
            '6',
            '7',
            '8',
            '9',
            'A',
            'B',
            'C',
            'D',
            'E',
            'F'
        )

        /**
         * Extracts the signature and the digital key protobuf from the server's response
         *
         * @param response byte array containing the server's response.
         * @return a [List] containing 2 byte arrays, one with the signature and the digital key protobuf.
         */
        private fun extractSignature(response: ByteArray): List<ByteArray> {
            val data: MutableList<ByteArray> = LinkedList()
            // Bytes are converted to text and back with the same charset, so the split works on
            // the raw bytes.
            val dataString = String(response, Config.getStandardCharsetISO())
            val oldSignatureKey =
                String(Config.CUSTOM_PARAM_KEY_SIGNATURE, Config.getStandardCharsetISO())
            // The separator is applied as a regular expression. dropLastWhile removes trailing
            // empty pieces, so "sig" followed by the separator and nothing else gives one section
            // and is rejected.
            val sections = dataString.split(
                oldSignatureKey.toRegex()
            ).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (sections.size < 2) {
                throw ClayException(ClayErrorCode.INVALID_DIGITAL_KEY)
            }
            // Only the first two sections are kept. Any text after a second separator is ignored.
            data.add(sections[0].toByteArray(Config.getStandardCharsetISO()))
            data.add(sections[1].toByteArray(Config.getStandardCharsetISO()))
            return data
        }
    }
    /**
     * For example, the byte -89 (0xA7) masks to 0xA0, which shifts to 10 ('A'); its low nibble is
     * 7. The result is "A7", and the masking keeps every index within 0 to 15 for negative bytes.
     */
    private fun toHex(data: ByteArray) = buildString(data.count() * 2) {
        for (byte in data) {
            val octet = byte.toInt()
            val firstIndex = (octet and 0xF0).ushr(4)
            val secondIndex = octet and 0x0F
            append(DIGITS[firstIndex])
            append(DIGITS[secondIndex])
        }
    }
}

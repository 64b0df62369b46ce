// Test helper: a VirgilCrypto on the JCA (EC P-256), which the tests give the internal ClaySDK because Virgil's
// native library ships for Linux x86-64 only; ClaySDK.init keeps the real VirgilCrypto.
package com.elririx.claysdk

import com.virgilsecurity.crypto.foundation.Random
import com.virgilsecurity.sdk.crypto.KeyPairType
import com.virgilsecurity.sdk.crypto.VirgilCrypto
import com.virgilsecurity.sdk.crypto.VirgilKeyPair
import com.virgilsecurity.sdk.crypto.VirgilPrivateKey
import com.virgilsecurity.sdk.crypto.VirgilPublicKey
import com.virgilsecurity.sdk.crypto.exceptions.VerificationException
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPrivateKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A [VirgilCrypto] on the JCA, for tests: Virgil's native library ships for Linux x86-64 only.
 * EC P-256 keys, SHA256withECDSA signatures, and encryption to a public key with an ephemeral
 * ECDH key agreement and AES-GCM. No native code is touched: the random generator is unused (null)
 * and the Virgil keys carry the JCA keys instead of native ones.
 */
class JcaVirgilCrypto : VirgilCrypto(null as Random?, KeyPairType.SECP256R1, true) {

    /**
     * The identifier is the first 8 bytes of SHA-256 over the X.509 encoding of the key.
     */
    private class JcaPublicKey(val key: PublicKey) : VirgilPublicKey(identifier(key), null, KeyPairType.SECP256R1)

    /**
     * The private key takes its public key's identifier, so both halves of a pair carry the same
     * one; the public key is also kept so exportPrivateKey can write it.
     */
    private class JcaPrivateKey(val key: PrivateKey, val publicKey: PublicKey) :
        VirgilPrivateKey(identifier(publicKey), null, KeyPairType.SECP256R1)

    override fun generateKeyPair(): VirgilKeyPair {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val pair = generator.generateKeyPair()
        return VirgilKeyPair(JcaPublicKey(pair.public), JcaPrivateKey(pair.private, pair.public))
    }

    /** X.509 DER, as Virgil exports it. */
    override fun exportPublicKey(publicKey: VirgilPublicKey): ByteArray = (publicKey as JcaPublicKey).key.encoded

    override fun importPublicKey(data: ByteArray): VirgilPublicKey = JcaPublicKey(decodePublic(data))

    /**
     * [length][X.509 public key][private scalar]: small enough for the SDK's RSA-encrypted storage, and it gives
     * back the public key.
     */
    override fun exportPrivateKey(privateKey: VirgilPrivateKey): ByteArray {
        val key = privateKey as JcaPrivateKey
        // A P-256 key's X.509 encoding is 91 bytes, so its one-byte length fits. The scalar is in
        // BigInteger's two's-complement form, which may start with a 00 sign byte so that it reads
        // back positive.
        return withLength(key.publicKey.encoded) + (key.key as ECPrivateKey).s.toByteArray()
    }

    override fun importPrivateKey(data: ByteArray): VirgilKeyPair {
        // The length byte is read unsigned, so lengths of 128 to 255 come back intact. withLength
        // keeps only the low 8 bits, so a longer encoding would not.
        val length = data[0].toInt() and 0xFF
        val publicKey = decodePublic(data.copyOfRange(1, 1 + length))
        val scalar = BigInteger(data.copyOfRange(1 + length, data.size))
        // The curve parameters come from the stored public key, so no curve name is stored.
        val privateKey = KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(scalar, (publicKey as ECPublicKey).params))
        return VirgilKeyPair(JcaPublicKey(publicKey), JcaPrivateKey(privateKey, publicKey))
    }

    override fun generateSignature(data: ByteArray, privateKey: VirgilPrivateKey): ByteArray {
        val signer = Signature.getInstance(SIGNATURE)
        signer.initSign((privateKey as JcaPrivateKey).key)
        signer.update(data)
        return signer.sign()
    }

    /**
     * A signature that doesn't match gives false. One the provider cannot parse, or a key it
     * refuses, raises VerificationException instead.
     */
    override fun verifySignature(signature: ByteArray, data: ByteArray, publicKey: VirgilPublicKey): Boolean = try {
        val verifier = Signature.getInstance(SIGNATURE)
        verifier.initVerify((publicKey as JcaPublicKey).key)
        verifier.update(data)
        verifier.verify(signature)
    } catch (e: GeneralSecurityException) {
        throw VerificationException(e)
    }

    /** [length][ephemeral X.509 public key][12-byte IV][AES-GCM of data with SHA-256(ECDH secret)]. */
    override fun encrypt(data: ByteArray, publicKey: VirgilPublicKey): ByteArray {
        // A fresh ephemeral pair per call gives every message its own AES key, besides its random
        // IV.
        val ephemeral = generateKeyPair()
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val cipher = cipher(Cipher.ENCRYPT_MODE, (ephemeral.privateKey as JcaPrivateKey).key, (publicKey as JcaPublicKey).key, iv)
        // For a P-256 ephemeral key the output is 1 + 91 + 12 + data + 16 bytes, since GCM appends
        // its 128-bit tag.
        return withLength((ephemeral.publicKey as JcaPublicKey).key.encoded) + iv + cipher.doFinal(data)
    }

    override fun decrypt(data: ByteArray, privateKey: VirgilPrivateKey): ByteArray {
        val length = data[0].toInt() and 0xFF
        val ephemeral = decodePublic(data.copyOfRange(1, 1 + length))
        val iv = data.copyOfRange(1 + length, 1 + length + IV_SIZE)
        val cipher = cipher(Cipher.DECRYPT_MODE, (privateKey as JcaPrivateKey).key, ephemeral, iv)
        // A wrong private key or altered bytes fail GCM's tag check, and doFinal throws without
        // the error being wrapped.
        return cipher.doFinal(data, 1 + length + IV_SIZE, data.size - 1 - length - IV_SIZE)
    }

    private fun cipher(mode: Int, privateKey: PrivateKey, publicKey: PublicKey, iv: ByteArray): Cipher {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(publicKey, true)
        // Both sides reach the same secret, one from the ephemeral private key and the recipient's
        // public key, the other the other way round. SHA-256 turns it into a 32-byte AES-256 key.
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES")
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }
    }

    private fun decodePublic(data: ByteArray): PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(data))

    private fun withLength(data: ByteArray): ByteArray = byteArrayOf(data.size.toByte()) + data

    companion object {
        private const val SIGNATURE = "SHA256withECDSA"
        private const val IV_SIZE = 12

        private fun identifier(key: PublicKey): ByteArray = MessageDigest.getInstance("SHA-256").digest(key.encoded).copyOf(8)
    }
}

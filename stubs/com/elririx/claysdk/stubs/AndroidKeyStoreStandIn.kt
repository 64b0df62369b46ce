// Stands in for the Android Keystore, which Robolectric does not provide: a JCA provider named
// "AndroidKeyStore" that keeps RSA key pairs in memory by alias, for ClayKeystoreWrapper.
package com.elririx.claysdk.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreStandIn private constructor() : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {

    /** The key pairs by alias, shared by every KeyStore instance of this provider (as on a device). */
    private val pairs = Collections.synchronizedMap(LinkedHashMap<String, KeyPair>())

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", StandInKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StandInKeyStore()
        })
        putService(object : Service(this, "KeyPairGenerator", "RSA", StandInKeyPairGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = StandInKeyPairGenerator()
        })
    }

    /** The certificate of a stored pair: only carries its public key. */
    private class StandInCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString(): String = throw UnsupportedOperationException()
    }

    private inner class StandInKeyStore : KeyStoreSpi() {
        /**
         * Ignores its stream and password, whereas the Android Keystore rejects a non-null stream.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String): Boolean = pairs.containsKey(alias)
        /**
         * Returns the software private key, whose material can be exported, unlike an Android
         * Keystore key.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        /**
         * Here a certificate only yields its public key, while the Android Keystore gives a
         * self-signed X.509 certificate that can be encoded and verified.
         */
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { StandInCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = throw UnsupportedOperationException()
        override fun engineIsKeyEntry(alias: String): Boolean = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String): Boolean = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate): String? = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineAliases(): Enumeration<String> = throw UnsupportedOperationException()
        override fun engineSize(): Int = throw UnsupportedOperationException()
        override fun engineGetCreationDate(alias: String): Date? = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Generates an RSA pair for the alias of a [KeyGenParameterSpec] and stores it under that alias. */
    private inner class StandInKeyPairGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialized")
            val generator = KeyPairGenerator.getInstance("RSA")
            // Only the spec's alias and key size are used, so its purposes, digests and paddings
            // are not enforced as in the Android Keystore.
            generator.initialize(if (spec.keySize > 0) spec.keySize else 2048)
            return generator.generateKeyPair().also { pairs[spec.keystoreAlias] = it }
        }
    }

    companion object {
        /** Registers the provider once (again if the one registered comes from another Robolectric sandbox). */
        @JvmStatic
        fun install() {
            val registered = Security.getProvider("AndroidKeyStore")
            if (registered !is AndroidKeyStoreStandIn) {
                registered?.let { Security.removeProvider(it.name) }
                Security.addProvider(AndroidKeyStoreStandIn())
            }
        }
    }
}

/*
 * Declares alias-keyed string encryption and decryption, plus getters for a Cipher and a KeyStore;
 * every parameter and result is nullable.
 */
package com.elririx.claysdk.internal.keystore

import java.security.KeyStore
import javax.crypto.Cipher

interface IClayKeystoreWrapper {

    fun encrypt(input: String?, alias: String?): String?
    fun decrypt(input: String?, alias: String?): String?
    fun getCipher(): Cipher?
    fun getKeystore(): KeyStore?
}

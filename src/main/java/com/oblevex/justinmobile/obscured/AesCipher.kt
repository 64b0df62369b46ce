/*
 * Encrypts data with AES in CBC mode without padding, and each call builds a fresh Cipher.
 */
package com.oblevex.justinmobile.obscured

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES encryption without padding.
 */
object AesCipher {

    enum class Mode(val transformation: String) {
        CBC("AES/CBC/NoPadding")
    }

    // 16 zero bytes
    fun iv(): ByteArray = ByteArray(16)

    /**
     * The data must be a whole number of 16 byte blocks, or doFinal throws. The key must be 16, 24
     * or 32 bytes.
     */
    fun encrypt(data: ByteArray, key: ByteArray, iv: ByteArray, mode: Mode): ByteArray {
        val cipher = Cipher.getInstance(mode.transformation)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(data)
    }
}

/*
 * Encrypts and decrypts byte arrays with AES-256-GCM under one Android Keystore key, binding each
 * result to a caller-supplied context string as associated data. Output is the 12-byte IV followed
 * by the ciphertext and 16-byte tag, and decrypt needs the same context or doFinal throws.
 */
package com.calroren.rsxtream

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

internal class CatalogCipher {
    private var key: SecretKey? = null

    /**
     * Caches the key; encryption creates it on first use, while decryption with no stored key
     * fails check(create).
     */
    @Synchronized private fun secret(create: Boolean): SecretKey {
        key?.let { return it }
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = "rsxtream.catalog.v1"
        (store.getKey(alias, null) as? SecretKey)?.also { key = it; return it }
        check(create)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey().also { key = it }
    }

    fun encrypt(plain: ByteArray, context: String): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secret(true))
        // The Keystore picks a random IV, so it is read back and prefixed rather than supplied.
        check(cipher.iv.size == 12)
        cipher.updateAAD(context.encodeToByteArray())
        return cipher.iv + cipher.doFinal(plain)
    }

    fun decrypt(bytes: ByteArray, context: String): ByteArray {
        // The minimum is the IV plus the 128-bit tag, which is the output of encrypting an empty
        // array.
        require(bytes.size >= 12 + 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secret(false), GCMParameterSpec(128, bytes, 0, 12))
        cipher.updateAAD(context.encodeToByteArray())
        return cipher.doFinal(bytes, 12, bytes.size - 12)
    }
}

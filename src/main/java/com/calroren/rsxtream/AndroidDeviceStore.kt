/*
 * Keeps a single DeviceRecord in a no-backup file, encrypted with an AES-256-GCM key held in the
 * Android Keystore. The file holds the 12-byte IV followed by the ciphertext and tag, and
 * AtomicFile replaces it as a whole. read returns null when no file exists. write creates the key
 * on first use, and reading a file when no key exists fails.
 */
package com.calroren.rsxtream

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile

import com.calroren.rsxtream.device.DeviceRecord
import com.calroren.rsxtream.device.DeviceStore
import com.calroren.rsxtream.device.deviceJson

import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidDeviceStore(context: Context) : DeviceStore {
    private val file = AtomicFile(File(context.noBackupFilesDir, "device-v1"))
    private val alias = "rsxtream.device.storage.v1"
    private val ivSize = 12

    override fun read(): DeviceRecord? {
        val encoded = try {
            file.readFully()
        } catch (e: FileNotFoundException) {
            return null
        }
        // At least 12 IV bytes plus 16 tag bytes, 28 in all, must be present, and shorter files
        // throw.
        require(encoded.size >= ivSize + 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(create = false),
            GCMParameterSpec(128, encoded, 0, ivSize),
        )
        // Decryption throws if the tag does not match the key and the stored bytes.
        val plain = cipher.doFinal(encoded, ivSize, encoded.size - ivSize)
        return try {
            deviceJson.decodeFromString(DeviceRecord.serializer(), plain.decodeToString())
        } finally {
            // The decrypted bytes are zeroed once decoding finishes or fails.
            plain.fill(0)
        }
    }

    override fun write(record: DeviceRecord) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(create = true))
        // The IV comes from the cipher, and read assumes it fills exactly the first ivSize bytes
        // of the file.
        check(cipher.iv.size == ivSize)
        val plain = deviceJson.encodeToString(DeviceRecord.serializer(), record).encodeToByteArray()
        val encrypted = try { cipher.doFinal(plain) } finally { plain.fill(0) }
        val output = file.startWrite()
        try {
            output.write(cipher.iv)
            output.write(encrypted)
            file.finishWrite(output)
        } catch (failure: Exception) {
            // On any write error the partial file is discarded and the previous contents stay in
            // place.
            file.failWrite(output)
            throw failure
        }
    }

    private fun secretKey(create: Boolean): SecretKey {
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keys.getKey(alias, null) as? SecretKey)?.let { return it }
        // With create set to false, a missing key throws here instead of a new one being
        // generated.
        check(create)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }
}

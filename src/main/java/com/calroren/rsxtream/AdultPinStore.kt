/*
 * Keeps a per-customer six-digit PIN in private preferences, stored as a Base64 salt and a Base64
 * PBKDF2 hash joined by a colon, under keys prefixed with the customer string. verify checks the
 * format, then any active lockout, then the hash, and records failed attempts. change verifies the
 * current PIN first when one exists, then writes a fresh credential. Both methods are synchronized
 * on the instance, so within one store object attempt counting and rewrites do not interleave.
 */
package com.calroren.rsxtream

import android.content.Context

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class AdultPinStore(context: Context) {
    private val store = context.getSharedPreferences("adult_pin", Context.MODE_PRIVATE)
    private val random = SecureRandom()
    private val decoder = Base64.getDecoder()
    private val encoder = Base64.getEncoder()
    private val format = Regex("[0-9]{6}")

    fun isSet(customer: String): Boolean = store.contains("$customer/pin")

    @Synchronized
    internal fun verify(customer: String, pin: String): PinResult {
        val stored = store.getString("$customer/pin", null) ?: return PinResult.UNSET
        if (!format.matches(pin)) return PinResult.INVALID
        val now = System.currentTimeMillis()
        // The lockout is checked before hashing, so while it lasts even the right PIN returns
        // LOCKED and no attempt is counted.
        if (store.getLong("$customer/until", 0L) > now) return PinResult.LOCKED
        val matches = try {
            val (saltText, hashText) = stored.split(':', limit = 2)
            val salt = decoder.decode(saltText)
            MessageDigest.isEqual(derive(pin, salt), decoder.decode(hashText))
        } catch (e: Exception) {
            return PinResult.STORAGE_ERROR
        }
        val editor = store.edit()
        val failed = store.getInt("$customer/attempts", 0) + 1
        if (matches) {
            editor.remove("$customer/attempts").remove("$customer/until")
        } else if (failed >= 5) {
            // The fifth miss in a row clears the counter and locks for 60 seconds: counts 1 to 4
            // return WRONG and the fifth returns LOCKED.
            editor.remove("$customer/attempts").putLong("$customer/until", now + 60_000L)
        } else editor.putInt("$customer/attempts", failed)
        if (!editor.commit()) return PinResult.STORAGE_ERROR
        return if (matches) PinResult.OK else if (failed >= 5) PinResult.LOCKED else PinResult.WRONG
    }

    @Synchronized
    internal fun change(customer: String, current: String, next: String): PinResult {
        if (!format.matches(next)) return PinResult.INVALID
        if (isSet(customer)) {
            // A wrong current PIN here counts toward the same lockout as a direct call to verify.
            val check = verify(customer, current)
            if (check != PinResult.OK) return check
        }
        return try {
            // Each change draws a new 16-byte salt, and the same commit also clears the attempt
            // counter and any lockout.
            val salt = ByteArray(16).also(random::nextBytes)
            val credential = "${encoder.encodeToString(salt)}:${encoder.encodeToString(derive(next, salt))}"
            if (store.edit().putString("$customer/pin", credential)
                    .remove("$customer/attempts").remove("$customer/until").commit()) PinResult.OK else
                PinResult.STORAGE_ERROR
        } catch (e: Exception) {
            PinResult.STORAGE_ERROR
        }
    }

    private fun derive(pin: String, salt: ByteArray): ByteArray {
        val characters = pin.toCharArray()
        val spec = PBEKeySpec(characters, salt, 160_000, 256)
        return try { SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded } finally { spec.clearPassword() }
    }
}

/*
 * Creates device identities from a random UUID and a random Ed25519 seed, kept as unpadded
 * URL-safe Base64, and derives public keys and signatures from that seed. Seed-using methods hold
 * the raw seed bytes in a local array and zero it in a finally block after use.
 */
package com.calroren.rsxtream.device

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

import org.bouncycastle.math.ec.rfc8032.Ed25519

class Ed25519DeviceCrypto : DeviceCrypto {
    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    override fun createIdentity(): Identity {
        val seed = ByteArray(Ed25519.SECRET_KEY_SIZE).also(random::nextBytes)
        return try {
            Identity(
                UUID.randomUUID().toString(),
                encoder.encodeToString(seed),
            )
        } finally {
            seed.fill(0)
        }
    }

    override fun publicKey(identity: Identity): String {
        val seed = decoder.decode(identity.seed)
        return try {
            val key = ByteArray(Ed25519.PUBLIC_KEY_SIZE)
            Ed25519.generatePublicKey(seed, 0, key, 0)
            encoder.encodeToString(key)
        } finally {
            seed.fill(0)
        }
    }

    /**
     * Masking with 0xff maps negative bytes to 0..255, and padding keeps 0x0a as "0a" rather than
     * "a", so output is always 64 hex characters.
     */
    override fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }

    override fun sign(identity: Identity, message: String): String {
        val seed = decoder.decode(identity.seed)
        val payload = message.toByteArray()
        return try {
            val signature = ByteArray(Ed25519.SIGNATURE_SIZE)
            // Signs the UTF-8 bytes of the whole message; Ed25519 signing is deterministic, so
            // equal seed and message give equal signatures.
            Ed25519.sign(seed, 0, payload, 0, payload.size, signature, 0)
            encoder.encodeToString(signature)
        } finally {
            seed.fill(0)
        }
    }
}

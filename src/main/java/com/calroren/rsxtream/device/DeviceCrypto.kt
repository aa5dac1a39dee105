/*
 * Declares identity creation, message signing, public key export and SHA-256 hex hashing.
 */
package com.calroren.rsxtream.device

interface DeviceCrypto {
    fun createIdentity(): Identity
    fun sign(identity: Identity, message: String): String
    fun publicKey(identity: Identity): String
    fun sha256Hex(value: String): String
}

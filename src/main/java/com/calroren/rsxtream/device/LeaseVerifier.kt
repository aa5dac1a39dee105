/*
 * Splits the token into three base64url segments, checks the header and the supplied key's
 * parameters, then verifies the Ed25519 signature before it decodes the claims. The claims must
 * then match the expected device, customer, revision and time window. Each check throws when it
 * fails, and the catch turns that into null.
 */
package com.calroren.rsxtream.device

import java.util.Base64
import kotlin.text.Regex
import kotlinx.serialization.decodeFromString
import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * Verifies offline lease JWT signatures and claim bindings.
 *
 * Every failure yields `null`, without telling which check failed.
 */
object LeaseVerifier {
    private val encoding = Regex("[A-Za-z0-9_-]+")
    private val decoder: Base64.Decoder = Base64.getUrlDecoder()

    /**
     * @return [VerifiedLease] when all signature, claim, and identity checks pass,
     *   `null` otherwise.
     */
    fun verify(token: String, key: LeaseKey, deviceId: String, customerId: String, revision: Int): VerifiedLease? =
        try {
            require(token.length <= 4_096)
            val parts = token.split('.')
            // Segments must be non-empty and use only the unpadded base64url alphabet, so '='
            // padding is rejected.
            require(parts.size == 3 && parts.all { it.matches(encoding) })
            val header = deviceJson.decodeFromString<LeaseHeader>(decoder.decode(parts[0]).decodeToString())
            require(header.alg == "EdDSA" && header.typ == "rsxtream-lease+jwt" && header.kid == key.kid)
            require(key.alg == "EdDSA" && key.kty == "OKP" && key.crv == "Ed25519" && key.use == "sig")
            val publicKey = decoder.decode(key.x)
            val signature = decoder.decode(parts[2])
            require(publicKey.size == 32 && signature.size == 64)
            // The signature covers the encoded header and payload text joined by a dot, not their
            // decoded bytes.
            val signed = "${parts[0]}.${parts[1]}".encodeToByteArray()
            require(Ed25519.verify(signature, 0, publicKey, 0, signed, 0, signed.size))
            val claims = deviceJson.decodeFromString<LeaseClaims>(decoder.decode(parts[1]).decodeToString())
            require(claims.iss == "rsxtream-api" && claims.aud == "rsxtream-device-offline")
            require(claims.deviceId == deviceId && claims.sub == customerId && claims.revision == revision)
            require(claims.iat in 1..<253_402_300_800 && claims.nbf == claims.iat)
            // The lease lasts 1 to 259,200 seconds (three days), so with iat 1000, exp may be 1001
            // through 260200.
            require(claims.iat + 1 <= claims.exp && claims.exp <= claims.iat + 259_200)
            VerifiedLease(claims.iat, claims.exp)
        } catch (e: Throwable) {
            null
        }
}

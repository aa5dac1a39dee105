/*
 * Tests LeaseVerifier.verify against tokens signed by LeaseSigner. LeaseSigner builds a compact
 * header.claims.signature token with Ed25519 and unpadded URL-safe base64. verify is given the
 * expected device, customer and revision, and returns either a lease or null.
 */
package com.calroren.rsxtream.device

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Signs leases as the panel does, with a fresh Ed25519 key (also used by OfflineAccessTest). */
internal class LeaseSigner(kid: String = "k1") {
    /**
     * The seed is random for each signer, so each LeaseSigner has its own key.
     */
    private val seed = ByteArray(32).also(SecureRandom()::nextBytes)
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    /**
     * The public key is derived from the seed and published with the signer's kid.
     */
    val key = LeaseKey("OKP", "Ed25519", b64.encodeToString(ByteArray(32).also { Ed25519.generatePublicKey(seed, 0, it, 0) }), kid, "EdDSA", "sig")

    fun token(
        deviceId: String = "dev", sub: String = "cust", revision: Int = 3,
        iat: Long = 1_000, exp: Long = iat + 3_600, nbf: Long = iat, aud: String = "rsxtream-device-offline",
    ): String {
        val header = b64.encodeToString("""{"alg":"EdDSA","typ":"rsxtream-lease+jwt","kid":"${key.kid}"}""".toByteArray())
        val claims = b64.encodeToString(
            """{"iss":"rsxtream-api","aud":"$aud","sub":"$sub","deviceId":"$deviceId","revision":$revision,"iat":$iat,"nbf":$nbf,"exp":$exp}""".toByteArray(),
        )
        // The signature covers the encoded header and claims joined by a dot.
        val signed = "$header.$claims".toByteArray()
        val signature = ByteArray(64).also { Ed25519.sign(seed, 0, signed, 0, signed.size, it, 0) }
        return "$header.$claims.${b64.encodeToString(signature)}"
    }
}

class LeaseVerifierTest {
    private val signer = LeaseSigner()

    private fun verify(token: String, key: LeaseKey = signer.key) = LeaseVerifier.verify(token, key, "dev", "cust", 3)

    @Test
    fun acceptsLeaseSignedForThisDevice() {
        // An exp of 260,200 is iat + 259,200 s, exactly 72 hours, and it is accepted.
        val lease = verify(signer.token(iat = 1_000, exp = 260_200))!!
        assertEquals(1_000L, lease.issuedAt)
        assertEquals(260_200L, lease.expiresAt)
    }

    @Test
    fun rejectsAlteredPayloadOtherKeyAndOtherKid() {
        val (header, _, signature) = signer.token().split('.')
        // Claims with an exp of 99,999, placed under the first token's signature.
        val altered = signer.token(revision = 3, exp = 99_999).split('.')[1]
        assertNull(verify("$header.$altered.$signature"))
        assertNull(verify(LeaseSigner().token()))
        // Uses a key from another signer, whose kid is k2.
        assertNull(verify(signer.token(), LeaseSigner("k2").key))
    }

    @Test
    fun rejectsClaimsForAnotherDeviceCustomerRevisionOrAudience() {
        assertNull(verify(signer.token(deviceId = "other")))
        assertNull(verify(signer.token(sub = "other")))
        assertNull(verify(signer.token(revision = 4)))
        assertNull(verify(signer.token(aud = "rsxtream-api")))
    }

    @Test
    fun lifetimeIsOneSecondTo72HoursFromIssue() {
        assertNotNull(verify(signer.token(iat = 1_000, exp = 1_001)))
        // A zero lifetime is refused, and so is 72 h + 1 s.
        assertNull(verify(signer.token(iat = 1_000, exp = 1_000)))
        assertNull(verify(signer.token(iat = 1_000, exp = 260_201)))
        // An nbf later than iat is refused.
        assertNull(verify(signer.token(iat = 1_000, nbf = 1_001)))
    }
}

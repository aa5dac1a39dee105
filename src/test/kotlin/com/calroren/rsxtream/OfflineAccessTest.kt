/*
 * Checks OfflineAccess, which turns the lease in a device config into a grant stored in
 * CatalogStore, with an expiry on the elapsed-time clock. The DeviceApi transport answers every
 * request with the test signer's key and counts the calls, so a test can tell whether keys were
 * fetched. boot sets Settings.Global.BOOT_COUNT; changing it shows that a grant does not carry
 * over to another boot count. Leases are built from SERVER_TIME in epoch seconds, while accept and
 * expiry return elapsedRealtime milliseconds.
 */
package com.calroren.rsxtream

import android.os.SystemClock
import android.provider.Settings
import com.calroren.rsxtream.device.DeviceApi
import com.calroren.rsxtream.device.DeviceConfig
import com.calroren.rsxtream.device.DeviceLease
import com.calroren.rsxtream.device.DeviceSettings
import com.calroren.rsxtream.device.DeviceTransport
import com.calroren.rsxtream.device.HttpResponse
import com.calroren.rsxtream.device.LeaseKeys
import com.calroren.rsxtream.device.LeaseSigner
import com.calroren.rsxtream.stubs.AndroidKeyStoreProvider
import java.security.Security
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class OfflineAccessTest {
    private val app = RuntimeEnvironment.getApplication()
    private val signer = LeaseSigner()
    private var keyFetches = 0
    /**
     * Every request, whatever its path, gets a 200 with a LeaseKeys body holding the signer's key,
     * and keyFetches counts it.
     */
    private val api = DeviceApi(object : DeviceTransport {
        override suspend fun request(path: String, body: String?, accessToken: String?) =
            HttpResponse(200, Json.encodeToString(LeaseKeys.serializer(), LeaseKeys(listOf(signer.key)))).also { keyFetches++ }
    })
    private lateinit var store: CatalogStore
    private lateinit var access: OfflineAccess

    @Before
    fun setUp() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        // The first grant is taken under boot count 1, which the first test later changes.
        boot(1)
        store = CatalogStore(app)
        access = OfflineAccess(app, api, store)
    }

    private fun boot(count: Int) = Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, count)

    /**
     * By default the device is ACTIVE and its lease is issued at SERVER_TIME and expires an hour
     * later. The token's iat and exp and the stated expiresAt can be set apart so they disagree.
     * The config's server time is always SERVER_TIME.
     */
    private fun config(status: String = "ACTIVE", issuedAt: Long = SERVER_TIME, lifetime: Long = 3_600, expiresAt: Long = issuedAt + lifetime) =
        DeviceConfig(
            "dev", "cust", 3, status, DeviceSettings(60, 300), emptyList(), Instant.ofEpochSecond(SERVER_TIME).toString(),
            DeviceLease(signer.token(iat = issuedAt, exp = issuedAt + lifetime), Instant.ofEpochSecond(expiresAt).toString()),
        )

    @Test
    fun acceptedLeaseIsStoredWithItsExpiryOnTheElapsedClock() = runBlocking {
        val started = SystemClock.elapsedRealtime()
        // A one-hour lease accepted at elapsed time started expires at started + 3,600,000 ms.
        assertEquals(started + 3_600_000, access.accept(config(), started, null))
        val grant = store.grant()!!
        assertEquals(started + 3_600_000, access.expiry(grant))
        // The saved key verifies the lease, so no keys are fetched.
        assertNotNull(OfflineAccess(app, api, store).accept(config(), started, grant.key))
        assertEquals(1, keyFetches)
        boot(2)
        // With the boot count changed, the same grant has no expiry.
        assertNull(access.expiry(grant))
    }

    @Test
    fun rejectedLeaseClearsTheGrant() = runBlocking {
        // Two minutes on the elapsed clock leave room for a start time 61 seconds in the past.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        val now = SystemClock.elapsedRealtime()
        // Each case first accepts a good lease so a grant exists. The bad config must then return
        // null and clear the stored grant.
        fun rejects(config: DeviceConfig, started: Long = now, then: () -> Unit = {}) = runBlocking {
            assertNotNull(access.accept(config(), now, null))
            then()
            assertNull(access.accept(config, started, null))
            assertNull(store.grant())
        }
        rejects(config(status = "SUSPENDED"))
        // iat is one second before the config's server time; exp and expiresAt move back with it.
        rejects(config(issuedAt = SERVER_TIME - 1))
        // The token's exp is SERVER_TIME + 3,600, but the stated expiresAt is one second earlier.
        rejects(config(expiresAt = SERVER_TIME + 3_599))
        // A 60-second lease whose request started 61 seconds ago has already run out on the
        // elapsed clock.
        rejects(config(lifetime = 60), started = now - 61_000)
        // A boot count of -1, set between the good accept and the second one, rejects an otherwise
        // valid config.
        rejects(config()) { boot(-1) }
    }

    private companion object {
        /**
         * Epoch seconds, used as the config's server time and the default issue time.
         */
        const val SERVER_TIME = 1_700_000_000L
    }
}

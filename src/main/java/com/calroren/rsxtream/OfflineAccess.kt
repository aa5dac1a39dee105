/*
 * Decides whether a server device config grants offline catalog access and for how long, measured
 * on the elapsed-realtime clock. accept rejects the config unless it is active with a lease, a
 * parseable server time and a readable boot count. It then looks for a key that verifies the
 * lease, trying the in-memory keys, then the saved key, then keys fetched from the api. A verified
 * lease becomes a StoredGrant, and expiry turns it into a deadline. The grant is saved only while
 * that deadline is still ahead, and otherwise the store's grant is cleared.
 */
package com.calroren.rsxtream

import android.content.ContentResolver
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.calroren.rsxtream.device.DeviceApi
import com.calroren.rsxtream.device.DeviceConfig
import com.calroren.rsxtream.device.DeviceLease
import com.calroren.rsxtream.device.LeaseKey
import com.calroren.rsxtream.device.LeaseVerifier
import java.time.Instant
import java.util.concurrent.CancellationException

internal class OfflineAccess(
    context: Context,
    private val api: DeviceApi,
    private val store: CatalogStore,
) {
    private val resolver: ContentResolver = context.contentResolver
    /**
     * Cache of verifying keys shared across accept calls; a fetch replaces the whole list, and a
     * saved key that verifies is appended to it.
     */
    private var keys: List<LeaseKey> = emptyList()

    suspend fun accept(config: DeviceConfig, startedAt: Long, savedKey: LeaseKey?): Long? {
        val lease = config.lease
        val boot = bootCount()
        val serverMillis = config.serverTime?.let { timestamp(it) }
        // A failure here also clears any previously stored grant, so a stale grant never outlives
        // a rejected config.
        if (config.status != "ACTIVE" || lease == null || boot < 0 || serverMillis == null) {
            store.clearGrant()
            return null
        }
        val scope = CatalogScope(config.deviceId, config.customerId, config.revision)
        var key = keys.firstOrNull { lease.isValid(scope, serverMillis, it) }
        // Only fetch fresh keys when neither a cached nor the saved key verifies the lease.
        if (key == null && savedKey?.takeIf { lease.isValid(scope, serverMillis, it) } == null) {
            keys = api.leaseKeys().keys
            key = keys.firstOrNull { lease.isValid(scope, serverMillis, it) }
        } else if (key == null) {
            key = savedKey
        }
        if (key != null) {
            if (key !in keys) keys += key
            val grant = StoredGrant(scope, lease.token, key, boot, startedAt, serverMillis)
            // Saving only a deadline still ahead avoids storing a grant that is already expired.
            expiry(grant)?.takeIf { it > SystemClock.elapsedRealtime() }?.let {
                store.saveGrant(grant)
                return it
            }
        }
        store.clearGrant()
        return null
    }

    /**
     * The token must verify, its issuedAt must equal the server time in whole seconds, and its
     * expiry must match the lease's expiresAt, so a server time of 1_700_000_123_456 ms needs
     * issuedAt 1_700_000_123.
     */
    private fun DeviceLease.isValid(
        scope: CatalogScope,
        serverMillis: Long,
        key: LeaseKey,
    ) = LeaseVerifier.verify(token, key, scope.device, scope.customer, scope.revision)
        ?.let { it.issuedAt == serverMillis / 1000 && it.expiresAt * 1000 == timestamp(expiresAt) }
        ?: false

    // Maps the lease expiry onto the elapsed-realtime clock of the boot the grant was checked in.
    fun expiry(grant: StoredGrant): Long? {
        val now = SystemClock.elapsedRealtime()
        // A grant from another boot, or one whose check time is ahead of now, cannot be placed on
        // this boot's clock.
        if (grant.boot < 0 || grant.boot != bootCount() || grant.checkedElapsed !in 0..now) return null
        val claims = LeaseVerifier.verify(
            grant.token, grant.key, grant.scope.device, grant.scope.customer, grant.scope.revision
        ) ?: return null
        if (claims.issuedAt != grant.serverMillis / 1000) return null
        // With checkedElapsed 5_000, expiresAt 1_000 s and serverMillis 400_000, the lease lasts
        // 600_000 ms beyond the check, giving a deadline of 605_000.
        return grant.checkedElapsed + claims.expiresAt * 1000 - grant.serverMillis
    }

    /**
     * A missing setting reads as -1, which both accept and expiry treat as no usable boot.
     */
    private fun bootCount() =
        Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1)
}

/**
 * Returns null for any text that is not an ISO-8601 instant.
 */
fun timestamp(value: String): Long? = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()

suspend fun <T> catalogIo(action: suspend () -> T): T? = try {
    action()
} catch (error: CancellationException) {
    throw error
} catch (_: Exception) {
    null
}

/*
 * Drops a grant from another scope, then asks offlineAccess for an expiry.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.DeviceConfig

internal suspend fun ActivationModel.actualExpiry(
    grant: StoredGrant?,
    scope: CatalogScope,
    config: DeviceConfig,
    now: Long,
): Long? {
    // A null grant also fails this check, so it clears too.
    if (grant?.scope != scope) {
        catalogStore.clearGrant()
    }
    return offlineAccess.accept(
        config,
        now,
        grant?.key,
    )
}

/*
 * Loads one provider account within 4.5 s. A timeout or null account gives no expiry and both
 * flags false.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.ProviderSource
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun ActivationModel.providerStatus(source: ProviderSource): ProviderStatus {
        val account = withTimeoutOrNull(4_500) { loadAccount(source) }
        return ProviderStatus(source.id, account?.expiresAt, account?.unlimited == true, account?.inactive == true)
    }

/*
 * Checks a batch's sources concurrently and returns statuses in batch order; one failure cancels
 * the others.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.ProviderSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun ActivationModel.providerStatuses(batch: List<ProviderSource>): List<ProviderStatus> = coroutineScope {
        batch.map { provider -> async { providerStatus(provider) } }.awaitAll()
    }

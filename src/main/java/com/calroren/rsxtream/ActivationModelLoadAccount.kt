/*
 * Loads a provider account through the model's shared account loader.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.catalog.ProviderAccount
import com.calroren.rsxtream.device.ProviderSource

internal suspend fun ActivationModel.loadAccount(source: ProviderSource): ProviderAccount? =
    accounts.load(source)

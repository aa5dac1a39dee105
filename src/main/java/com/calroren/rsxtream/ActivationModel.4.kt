package com.calroren.rsxtream

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager

import androidx.lifecycle.AndroidViewModel

import com.calroren.rsxtream.catalog.CatalogTitle
import com.calroren.rsxtream.catalog.Episode
import com.calroren.rsxtream.catalog.OnDemandLoader
import com.calroren.rsxtream.device.DeviceSubscription
import com.calroren.rsxtream.device.NetworkFailure
import com.calroren.rsxtream.device.ProviderSource
import com.calroren.rsxtream.device.deviceJson

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class ActivationModel(
    application: Application
) : AndroidViewModel(application) {
    internal val mutableScreen: MutableStateFlow<ActivationScreen>
    private val settingsPreferences = application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private val onDemand = OnDemandLoader()
    private val connectivity = application.getSystemService(ConnectivityManager::class.java)
    private val mutableSettingsRevision = MutableStateFlow(0)

    suspend fun settingsInfo(refresh: Boolean): SettingsInfo? = withContext(Dispatchers.IO) {
        val connected = mutableScreen.value as? ActivationScreen.Connected
        val snapshot = if (refresh) {
            val subscription = readWithRetry(device::subscription)
            // Configuration is fetched only for an ACTIVE subscription. Otherwise the snapshot has
            // no providers.
            val config = if (subscription.status == "ACTIVE") {
                // A config for another customer is ignored, so the snapshot is saved with no
                // providers rather than another account's sources.
                readWithRetry(device::config).takeIf { it.customerId == subscription.customerId }
            } else {
                null
            }
            saveSettings(subscription, config?.sources ?: emptyList())
        } else {
            // Reuse the stored snapshot only when it belongs to the connected customer.
            settingsPreferences.getString("snapshot", null)
                ?.let { encoded ->
                    runCatching {
                        deviceJson.decodeFromString(SettingsSnapshot.serializer(), encoded)
                    }.getOrNull()
                }
                ?.takeIf { it.subscription.customerId == connected?.customerId }
        } ?: return@withContext null
        // Loopback addresses are dropped and duplicates removed. With no active network the list
        // is empty.
        val localAddresses = connectivity?.activeNetwork
            ?.let { connectivity?.getLinkProperties(it) }
            ?.linkAddresses
            .orEmpty()
            .mapNotNull { it.address.takeUnless(InetAddress::isLoopbackAddress)?.hostAddress }
            .distinct()

        SettingsInfo(
            subscription = snapshot.subscription,
            localAddresses = localAddresses,
            providers = snapshot.providers
        )
    }

    private suspend fun saveSettings(
        subscription: DeviceSubscription,
        sources: List<ProviderSource>
    ): SettingsSnapshot {
        val snapshot = SettingsSnapshot(
            subscription = subscription,
            // Providers are loaded in parallel, four at a time.
            providers = sources
                .chunked(4)
                .flatMap { sourceBatch ->
                    coroutineScope {
                        // Ten sources run as batches of 4, 4 and 2, and each batch must finish
                        // before the next starts. If one profile load fails, coroutineScope
                        // cancels its siblings and the wrapped failure ends the whole save.
                        sourceBatch
                            .map { source ->
                                async {
                                    val profile = runCatching {
                                        catalog.loadProfile(source.provider)
                                    }.getOrElse { failure ->
                                        throw LoadingStage.VerifyingProvider(failure)
                                    }
                                    ProviderInfo(
                                        name = source.provider.name,
                                        planName = profile.planName,
                                        status = profile.status,
                                        changedAt = profile.changedAt
                                    )
                                }
                            }
                            .awaitAll()
                    }
                }
        )
        // This is reached only after every provider loaded, so a failed refresh keeps the previous
        // snapshot. apply() writes to disk in the background.
        settingsPreferences.edit()
            .putString("snapshot", deviceJson.encodeToString(SettingsSnapshot.serializer(), snapshot))
            .apply()
        // The revision goes up once per stored snapshot.
        mutableSettingsRevision.update { it + 1 }
        return snapshot
    }

    // Retries the request once after a network failure.
    private suspend fun <T> readWithRetry(request: suspend () -> T): T =
        try {
            request()
        } catch (_: NetworkFailure) {
            request()
        }

    suspend fun episodes(title: CatalogTitle): List<Episode> = withContext(Dispatchers.Default) {
        onDemand.episodes(title)
    }
}

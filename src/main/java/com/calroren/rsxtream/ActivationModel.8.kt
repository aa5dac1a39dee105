package com.calroren.rsxtream

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.calroren.rsxtream.catalog.LiveCatalog
import com.calroren.rsxtream.catalog.LiveCatalogLoader
import com.calroren.rsxtream.catalog.MediaLibrary
import com.calroren.rsxtream.catalog.OnDemandCatalog
import com.calroren.rsxtream.catalog.OnDemandLoader
import com.calroren.rsxtream.catalog.TitleKind
import com.calroren.rsxtream.catalog.applyRules
import com.calroren.rsxtream.device.DeviceConfig
import com.calroren.rsxtream.device.InvalidResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.atomic.AtomicReference

class ActivationModel(application: Application) : AndroidViewModel(application) {
    private val mutableScreen = MutableStateFlow<ActivationScreen>(ActivationScreen.Loading)
    private val catalogLoader = LiveCatalogLoader()
    private val onDemand = OnDemandLoader()
    private val activeScope = AtomicReference<CatalogScope?>(null)

    private suspend fun loadLibrary(
        config: DeviceConfig,
        fallback: MediaLibrary?,
        shouldLoadLive: Boolean,
        shouldLoadMovies: Boolean,
        shouldLoadSeries: Boolean,
        publishLive: (LiveCatalog) -> Unit = {},
    ): MediaLibrary {
        val live = if (shouldLoadLive) {
        val rules = readWithRetry(device::channelRules)
        // Rules from a different revision than the config are rejected rather than applied to its
        // sources.
        if (rules.revision != config.revision) throw InvalidResponse()
        val raw = catalogLoader.load(config.sources)
        val applied = raw.applyRules(rules)
        // Only a complete catalog is published early.
        if (applied.unavailableSources == 0) publishLive(applied)
        applied
    } else fallback?.live
        // With neither movies nor series requested, the previous on-demand catalog is reused, or
        // null without a fallback.
        val onDemand = if (shouldLoadMovies || shouldLoadSeries) {
        val types = buildList {
            if (shouldLoadMovies) add(TitleKind.MOVIE)
            if (shouldLoadSeries) add(TitleKind.SERIES)
        }
        val loaded = this.onDemand.load(config.sources, types)
        // Kinds that were not requested keep the fallback lists, but the failure count comes only
        // from this load.
        OnDemandCatalog(
            movies = if (shouldLoadMovies) loaded.movies else fallback?.onDemand?.movies.orEmpty(),
            series = if (shouldLoadSeries) loaded.series else fallback?.onDemand?.series.orEmpty(),
            failures = loaded.failures,
        )
    } else fallback?.onDemand
        return MediaLibrary(live, onDemand)
    }

    private fun inventory(
        library: MediaLibrary?,
        liveVisible: Boolean,
        moviesVisible: Boolean,
        seriesVisible: Boolean,
    ): Map<String, List<Any?>> = buildMap {
        // Entries of all three kinds share one map keyed by id, so a repeated id keeps the last
        // one written, with series written last.
        if (liveVisible) library?.live?.channels?.forEach { put(it.id, listOf(it.name, it.group, it.artwork, it.adult, it.streams.map { stream -> stream.url })) }
        if (moviesVisible) library?.onDemand?.movies?.forEach { put(it.id, listOf(it.name, it.categories, it.artwork, it.adult, it.streams.map { stream -> stream.url })) }
        if (seriesVisible) library?.onDemand?.series?.forEach { put(it.id, listOf(it.name, it.categories, it.artwork, it.adult)) }
    }

    /**
     * publishLibrary compares this scope with activeScope to decide whether a finished load may be
     * shown.
     */
    private fun DeviceConfig.catalogScope(): CatalogScope =
        CatalogScope(deviceId, customerId, revision)

    private fun hasCatalogErrors(
        library: MediaLibrary,
        live: Boolean = true,
        titles: Boolean = true,
    ): Boolean {
        // A missing live or on-demand catalog counts as having no errors.
        if (live && (library.live?.unavailableSources ?: 0) > 0) return true
        return titles && (library.onDemand?.failures ?: 0) > 0
    }

    // The library is only shown while its scope is still active and the screen is online for the same customer.
    private fun publishLibrary(scope: CatalogScope, library: MediaLibrary, retained: Boolean) {
        // The checks run inside update, so they are made against the screen value the update is
        // applied to.
        mutableScreen.update { screen ->
            if (activeScope.get() == scope &&
                screen is ActivationScreen.Connected &&
                screen.customerId == scope.customer &&
                !screen.offline
            ) {
                screen.copy(library = library, loading = false, retained = retained)
            } else {
                screen
            }
        }
    }

    internal fun leaseExpired(): ActivationScreen.Notice =
        ActivationScreen.Notice(
            "Çevrimdışı yetki süresi doldu",
            "Erişimi yenilemek için uygulamayı internete bağlayın.",
        )
}

package com.calroren.rsxtream

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.calroren.rsxtream.device.CommandCounts
import com.calroren.rsxtream.device.CommandOutcome
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ActivationModel(application: Application) : AndroidViewModel(application) {
    private val catalogStore = CatalogStore()
    private val catalogLock = Mutex()
    private val activeScope = AtomicReference<CatalogScope?>(null)
    private val appliedScope = AtomicReference<CatalogScope?>(null)

    // Reloads the catalog parts selected by [type] under the catalog lock and reports how its entries changed.
    private suspend fun refreshCatalog(type: String): CommandOutcome = catalogLock.withLock {
        val config = device.config()
        val scope = catalogScope(config)
        // The in-memory library is reused only when it belongs to this scope and has no catalog
        // errors.
        val current = currentLibrary()?.takeIf { activeScope.get() == scope && !hasCatalogErrors(it) }
            ?: catalogIo { catalogStore.read(scope) }
        // REFRESH_VOD loads only movies, REFRESH_SERIES only series, REFRESH_CHANNELS only live;
        // any other type loads all three.
        val live = type !in listOf("REFRESH_VOD", "REFRESH_SERIES")
        val movies = type != "REFRESH_CHANNELS" && type != "REFRESH_SERIES"
        val series = type != "REFRESH_CHANNELS" && type != "REFRESH_VOD"
        if (!live && config.sources.none { it.type == "XTREAM" }) return CommandOutcome.failed("NO_SOURCE")
        val next = loadLibrary(config, current, live, movies, series)
        // RELOAD_CONFIG is the only type allowed to finish with no sources and no live channels.
        if (config.sources.isEmpty() && next.live?.channels.isNullOrEmpty() && type != "RELOAD_CONFIG")
            return CommandOutcome.failed("NO_SOURCE")
        if (hasCatalogErrors(next, live, movies || series)) return CommandOutcome.failed("INVALID_CONTENT")
        val before = inventory(current, live, movies, series)
        val after = inventory(next, live, movies, series)
        // The store write comes before publishing, so a failed write returns INTERNAL with nothing
        // published and appliedScope unchanged.
        catalogIo { catalogStore.replace(scope, next) } ?: return CommandOutcome.failed("INTERNAL")
        if (type in listOf("REFRESH_ALL", "RELOAD_CONFIG")) appliedScope.set(scope)
        publishLibrary(scope, next, retained = false)
        // Before {a,b} and after {b,c} give added 1, removed 1; changed counts only ids present in
        // both.
        val counts = CommandCounts(
            total = before.size,
            retained = after.size,
            added = (after.keys - before.keys).size,
            removed = (before.keys - after.keys).size,
            changed = before.count { (id, item) -> id in after && after[id] != item },
        )
        CommandOutcome(counts = counts)
    }

}

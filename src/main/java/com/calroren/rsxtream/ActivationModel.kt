/*
 * Runs device activation, panel authorization and the catalog lifecycle behind one screen state.
 * whileVisible runs runForeground, which loops. On each pass it reads the device snapshot and
 * waits for a customer code when no session is confirmed. Otherwise it checks the stored grant and
 * restores the saved catalog. When a panel check is due, it loads the library under catalogLock,
 * sends a heartbeat and calls syncPanel. It then waits for a retry signal or a timeout.
 * activeScope and appliedScope are shared by the loop, panel commands (executeCommand) and the
 * publishing helpers, and they decide which library may reach the screen.
 */
package com.calroren.rsxtream

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.PlaybackException
import coil.Coil
import com.calroren.rsxtream.catalog.CatalogTitle
import com.calroren.rsxtream.catalog.Episode
import com.calroren.rsxtream.catalog.FavoriteStore
import com.calroren.rsxtream.catalog.Favorites
import com.calroren.rsxtream.catalog.GuideSource
import com.calroren.rsxtream.catalog.JvmGuideFormats
import com.calroren.rsxtream.catalog.LiveCatalog
import com.calroren.rsxtream.catalog.LiveCatalogLoader
import com.calroren.rsxtream.catalog.MediaLibrary
import com.calroren.rsxtream.catalog.OkHttpProviderGateway
import com.calroren.rsxtream.catalog.OnDemandCatalog
import com.calroren.rsxtream.catalog.OnDemandLoader
import com.calroren.rsxtream.catalog.Program
import com.calroren.rsxtream.catalog.ProgramGuide
import com.calroren.rsxtream.catalog.ProviderAccountLoader
import com.calroren.rsxtream.catalog.ProviderFailure
import com.calroren.rsxtream.catalog.ResumePoints
import com.calroren.rsxtream.catalog.ResumeStore
import com.calroren.rsxtream.catalog.TitleKind
import com.calroren.rsxtream.catalog.applyRules
import com.calroren.rsxtream.device.ApiFailure
import com.calroren.rsxtream.device.CommandCounts
import com.calroren.rsxtream.device.CommandMessage
import com.calroren.rsxtream.device.CommandOutcome
import com.calroren.rsxtream.device.DeviceApi
import com.calroren.rsxtream.device.DeviceClient
import com.calroren.rsxtream.device.DeviceCommand
import com.calroren.rsxtream.device.DeviceCommandRunner
import com.calroren.rsxtream.device.DeviceConfig
import com.calroren.rsxtream.device.DeviceInfo
import com.calroren.rsxtream.device.DeviceMessage
import com.calroren.rsxtream.device.DeviceSubscription
import com.calroren.rsxtream.device.Ed25519DeviceCrypto
import com.calroren.rsxtream.device.InvalidResponse
import com.calroren.rsxtream.device.NetworkFailure
import com.calroren.rsxtream.device.OkHttpDeviceTransport
import com.calroren.rsxtream.device.ProviderSource
import com.calroren.rsxtream.device.VersionPolicy
import com.calroren.rsxtream.device.deviceJson
import java.net.InetAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * 24 h = 86,400,000 ms, the longest a panel-confirmed grant is reused before the panel is asked
 * again.
 */
private const val dailyCheckMs = 24 * 60 * 60 * 1000L

/**
 * 15 min = 900,000 ms. It is the normal wait between loop passes and the backoff after a service
 * outage.
 */
private const val retryDelayMs = 15 * 60 * 1000L

class ActivationModel(app: Application) : AndroidViewModel(app) {
    /**
     * Device id seen by the last syncPanel; when it changes, the inbox and pending command
     * messages are cleared.
     */
    private var panelDeviceId: String? = null
    /**
     * Elapsed-realtime deadline of the outage backoff. While the current time is earlier, the loop
     * skips the panel and shows the restored catalog offline. 0 means no backoff.
     */
    private var retryAfterFailure = 0L
    private val appPreferences = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    internal val mutableScreen = MutableStateFlow<ActivationScreen>(ActivationScreen.Loading)
    val screen = mutableScreen.asStateFlow()

    /**
     * Conflated, so several retry() calls before the loop reads collapse into one signal.
     * runForeground also drains it at start to force a panel check.
     */
    internal val retry = Channel<Unit>(Channel.CONFLATED)
    // Holds one pending code; a second submission is rejected while it is still queued.
    private val customerCodes = Channel<String>(1)
    /**
     * Holds up to 20 reports; a 21st drops the oldest. syncPanel drains it.
     */
    private val errorReports = Channel<Pair<String, String>>(20, BufferOverflow.DROP_OLDEST)
    /**
     * Serializes refreshCatalog (panel commands) with the foreground library load, so their store
     * writes and screen updates don't interleave.
     */
    private val catalogLock = Mutex()
    /**
     * Keeps readMessage from running while fetchInbox replaces the whole list, so a read mark is
     * not overwritten by an older list.
     */
    private val inboxLock = Mutex()
    private val mutableInbox = MutableStateFlow<List<DeviceMessage>>(emptyList())
    val inbox = mutableInbox.asStateFlow()

    // Last known version policy, restored from its cached JSON; unreadable data is ignored.
    private val mutableVersion = MutableStateFlow(
        appPreferences.getString("version_policy_20", null)?.let { cached ->
            runCatching { deviceJson.decodeFromString<VersionPolicy>(cached) }.getOrNull()
        },
    )
    val version = mutableVersion.asStateFlow()
    private val mutableMessages = MutableStateFlow<List<CommandMessage>>(emptyList())
    val commandMessages = mutableMessages.asStateFlow()

    /**
     * Reset to false after a successful activation. While it is true, syncPanel stops after
     * draining commands.
     */
    internal val locallyRevoked = AtomicBoolean(false)
    /**
     * One buffered slot lets executeCommand's emit return without waiting on a slow collector.
     */
    private val stop = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val stopPlayback = stop.asSharedFlow()
    /**
     * Counter bumped after REFRESH_EPG stores a guide or CLEAR_CACHE drops it, so observers reload
     * the guide.
     */
    private val guideRefresh = MutableStateFlow(0)
    val guideRevision = guideRefresh.asStateFlow()
    /**
     * Source the UI is watching, set by watchGuide; REFRESH_EPG prefers it over the first channel
     * guide.
     */
    private val activeGuide = AtomicReference<GuideSource?>()
    /**
     * Last guide loaded by REFRESH_EPG, paired with its source; program() reuses it.
     */
    private val guideSnapshot = AtomicReference<Pair<GuideSource, List<Program>>?>()

    private val provider = OkHttpProviderGateway()
    internal val accounts = ProviderAccountLoader(provider)
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val adultPin = AdultPinStore(app)
    private val catalogLoader = LiveCatalogLoader(provider)
    private val onDemand = OnDemandLoader(provider)
    private val programGuide = ProgramGuide(provider, JvmGuideFormats())

    private val preferences = app.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    private val settingsPreferences = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val mutableSettingsRevision = MutableStateFlow(0)
    val settingsRevision = mutableSettingsRevision.asStateFlow()
    private val mutableDarkTheme = MutableStateFlow(appPreferences.getBoolean("dark", true))
    val darkTheme = mutableDarkTheme.asStateFlow()
    private val playbackPreferences = app.getSharedPreferences("playback_progress", Context.MODE_PRIVATE)
    /**
     * Positions are keyed "customerId/mediaId". A stored 0 or a missing key reads as null, and
     * writing null removes the key.
     */
    val resumePoints = ResumePoints(object : ResumeStore {
        override fun read(customerId: String, mediaId: String): Long? =
            playbackPreferences.getLong("$customerId/$mediaId", 0).takeIf { it > 0 }
        override fun write(customerId: String, mediaId: String, positionMs: Long?) {
            val key = "$customerId/$mediaId"
            playbackPreferences.edit().apply { if (positionMs == null) remove(key) else putLong(key, positionMs) }.apply()
        }
    })
    /**
     * Favorite ids are stored per customer under the customer id; the read set is copied with
     * toSet before it is handed out.
     */
    private val favorites = Favorites(object : FavoriteStore {
        override fun read(customerId: String): Set<String> = preferences.getStringSet(customerId, emptySet()).orEmpty().toSet()
        override fun write(customerId: String, ids: Set<String>) = preferences.edit().putStringSet(customerId, ids).apply()
    })
    internal val api = DeviceApi(OkHttpDeviceTransport(BuildConfig.API_ORIGIN))
    internal val catalogStore = CatalogStore(app)
    internal val offlineAccess = OfflineAccess(app, api, catalogStore)
    /**
     * Scope that the shown library belongs to; null while no catalog may be shown. publishLibrary,
     * revealInitialLive, reportError and the loop check it before acting.
     */
    internal val activeScope = AtomicReference<CatalogScope?>()
    /**
     * Scope whose library has been fully loaded or stored. Once it equals a scope,
     * revealInitialLive stops overwriting that scope's screen, and restoreCatalog may reuse the
     * library already on screen.
     */
    private val appliedScope = AtomicReference<CatalogScope?>()
    // The realtime panel signal wakes the foreground loop the way a retry does.
    private val signals = PanelSignals(ActivationRetry(this))

    /**
     * Built on first use. The model name falls back to "Android" when blank and is capped at 120
     * characters.
     */
    internal val device by lazy {
        DeviceClient(
            api = api,
            store = AndroidDeviceStore(app),
            crypto = Ed25519DeviceCrypto(),
            info = DeviceInfo(
                Build.MODEL.ifBlank { "Android" }.take(120),
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                BuildConfig.VERSION_NAME,
            ),
            epochSeconds = { System.currentTimeMillis() / 1000 },
        )
    }
    /**
     * Commands are journaled through AndroidCommandJournal, each outcome goes to
     * handleCommandOutcome, and ids come from random UUIDs.
     */
    private val commands by lazy {
        DeviceCommandRunner(device, AndroidCommandJournal(app), { command, receipt -> handleCommandOutcome(command, receipt) }) {
            UUID.randomUUID().toString()
        }
    }

    /**
     * The theme is persisted under "dark", which the field above reads back with true as the
     * default.
     */
    fun setDarkTheme(dark: Boolean) {
        appPreferences.edit().putBoolean("dark", dark).apply()
        mutableDarkTheme.value = dark
    }

    fun retry() {
        retry.trySend(Unit)
    }

    suspend fun verifyParentalSetup(code: String) {
        withContext(Dispatchers.IO) { device.verifyCustomerCode(code) }
    }

    // True only when verifyParentalSetup accepted the owner's customer code.
    suspend fun verifyOwnerCode(code: String): Boolean = catalogIo { verifyParentalSetup(code) } != null

    /**
     * Ignored unless the code screen is showing and idle. It marks the screen busy before queuing,
     * so a second tap returns at the busy check. runForeground then receives the code from
     * customerCodes.
     */
    fun submitCustomerCode(code: String) {
        val current = mutableScreen.value as? ActivationScreen.CustomerCode ?: return
        if (current.busy) return
        mutableScreen.value = current.copy(busy = true, error = null)
        // Restore the screen when the code could not be queued.
        if (!customerCodes.trySend(code).isSuccess) {
            mutableScreen.value = current
        }
    }

    /**
     * Maps Media3 error codes to report codes; for example,
     * ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT is reported as ("PLAYBACK", "TIMEOUT"), and
     * unlisted codes as "INTERNAL".
     */
    fun reportPlayback(error: PlaybackException) {
        val code = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "CONNECTION"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "TIMEOUT"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "INVALID_CONTENT"
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "NOT_SUPPORTED"
            else -> "INTERNAL"
        }
        reportError("PLAYBACK", code)
    }

    // Errors are only reported while a catalog scope is active.
    private fun reportError(category: String, code: String) {
        if (activeScope.get() != null) {
            // Never suspends; a full queue drops its oldest entry.
            errorReports.trySend(category to code)
        }
    }

    /**
     * Command messages are shown front first, so dismissing removes the oldest.
     */
    fun dismissMessage() {
        mutableMessages.update { it.drop(1) }
    }

    /**
     * The policy is fetched with one network retry, then persisted under the key the version field
     * reads at construction, and then published.
     */
    suspend fun checkVersion(): VersionPolicy = withContext(Dispatchers.IO) {
        readWithRetry { fetchVersionPolicy() }.also { policy ->
            appPreferences.edit().putString(
                "version_policy_20",
                deviceJson.encodeToString(policy),
            ).apply()
            mutableVersion.value = policy
        }
    }

    /**
     * The read receipt is sent first; the local list changes only if it succeeds. A message
     * without a delivery time gets the same timestamp for both.
     */
    suspend fun readMessage(id: String) = withContext(Dispatchers.IO) {
        inboxLock.withLock {
            device.receipt(id, true)
            val now = Instant.now().toString()
            mutableInbox.update { current ->
                current.map { message ->
                    if (message.id == id) {
                        message.copy(
                            deliveredAt = message.deliveredAt ?: now,
                            readAt = now,
                        )
                    } else {
                        message
                    }
                }
            }
        }
    }

    // Reads every unread message one by one; a failed receipt stops the rest.
    suspend fun readAllMessages() {
        inbox.value.filter { it.readAt == null }.forEach { readMessage(it.id) }
    }

    /**
     * Replaces the list with the server items, then sends a delivery receipt for each undelivered
     * message. Each success marks only that item delivered, and all of them share one timestamp
     * taken before the receipts.
     */
    private suspend fun fetchInbox() {
        inboxLock.withLock {
            val result = device.messages()
            val now = Instant.now().toString()
            mutableInbox.value = result.items
            result.items
                .filter { it.deliveredAt == null }
                .forEach { message ->
                    // A failed delivery receipt must not abort the inbox refresh.
                    toleratePanelFailure {
                        device.receipt(message.id, false)
                        mutableInbox.update { current ->
                            current.map { item ->
                                if (item.id == message.id) item.copy(deliveredAt = now) else item
                            }
                        }
                    }
                }
        }
    }

    /**
     * With refresh, it reads the subscription and config with one retry each. Config is used only
     * for an ACTIVE subscription of the same customer, otherwise no providers are saved. Without
     * refresh, it decodes the saved snapshot. Null results when no usable snapshot exists.
     */
    suspend fun settingsInfo(refresh: Boolean): SettingsInfo? = withContext(Dispatchers.IO) {
        val connected = mutableScreen.value as? ActivationScreen.Connected
        val snapshot = if (refresh) {
            val subscription = readWithRetry(device::subscription)
            val config = if (subscription.status == "ACTIVE") {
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
        // A missing connectivity service or no active network gives an empty list; loopback
        // addresses and duplicates are removed.
        val localAddresses = connectivity?.activeNetwork
            ?.let { connectivity?.getLinkProperties(it) }
            ?.linkAddresses
            .orEmpty()
            .mapNotNull { it.address.takeUnless(InetAddress::isLoopbackAddress)?.hostAddress }
            .distinct()

        SettingsInfo(
            subscription = snapshot.subscription,
            localIps = localAddresses,
            providers = snapshot.providers
        )
    }

    private suspend fun saveSettings(
        subscription: DeviceSubscription,
        sources: List<ProviderSource>
    ): SettingsSnapshot {
        // Each providerStatus is capped at 4.5 s, so ten sources take at most about 13.5 s across
        // the three batches.
        val snapshot = SettingsSnapshot(
            subscription = subscription,
            // Providers are loaded in parallel, four at a time.
            // Ten sources run as batches of 4, 4 and 2, and each batch must finish before the
            // next starts.
            providers = sources
                .chunked(4)
                .flatMap { sourceBatch -> providerStatuses(sourceBatch) }
        )
        settingsPreferences.edit()
            .putString("snapshot", deviceJson.encodeToString(SettingsSnapshot.serializer(), snapshot))
            .apply()
        // Bumping the revision tells observers that a new snapshot is stored.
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

    // Reuses the cached guide for the same source while any of its programs hasn't ended yet.
    suspend fun program(source: GuideSource): List<Program> = withContext(Dispatchers.Default) {
        guideSnapshot.get()
            ?.takeIf { cached -> cached.first == source && cached.second.any { it.end > Instant.now().epochSecond } }
            ?.second
            ?: programGuide.load(source, Instant.now().epochSecond)
    }

    /**
     * null clears the watched source, so REFRESH_EPG falls back to the first channel that has a
     * guide.
     */
    fun watchGuide(source: GuideSource?) {
        activeGuide.set(source)
    }

    fun favorites(customerId: String): Set<String> =
        favorites.forCustomer(customerId)

    fun toggleFavorite(customerId: String, id: String): Set<String> =
        favorites.toggle(customerId, id)

    // The realtime connection is closed when the foreground loop ends.
    suspend fun whileVisible() = withContext(Dispatchers.IO) { signals.use { runForeground() } }

    /**
     * Order: a device change clears panel state; then version check, command drain, the revocation
     * stop, inbox, settings and error reports. Each step swallows its own failure, so one failing
     * step doesn't block the later ones.
     */
    private suspend fun syncPanel(deviceId: String, config: DeviceConfig) {
        if (deviceId != panelDeviceId) {
            panelDeviceId = deviceId
            mutableInbox.value = emptyList()
            mutableMessages.value = emptyList()
        }
        toleratePanelFailure { checkVersion() }
        toleratePanelFailure {
            commands.drain { command -> syncPanelCommand(command) }
        }
        if (locallyRevoked.get()) return
        toleratePanelFailure { fetchInbox() }
        toleratePanelFailure {
            val subscription = device.subscription()
            // Settings are saved only when the subscription belongs to the config's customer.
            if (subscription.customerId == config.customerId) {
                saveSettings(subscription, config.sources)
            }
        }
        // Drains queued reports without suspending; a report whose send fails is not put back, and
        // each send uses a fresh UUID.
        while (true) {
            val outcome = errorReports.tryReceive().getOrNull() ?: break
            toleratePanelFailure { device.errorReport(UUID.randomUUID().toString(), outcome.first, outcome.second) }
        }
    }

    /**
     * Rethrowing cancellation keeps scope cancellation stopping the loop while other errors are
     * dropped.
     */
    private suspend fun toleratePanelFailure(action: suspend () -> Unit) {
        try {
            action()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Failures other than cancellation are ignored.
        }
    }
    /**
     * Maps a panel command type to an outcome. All refresh and reload types go through
     * refreshCatalog. Exceptions other than those caught here, such as a failing config() in
     * TEST_CONNECTION, reach the caller.
     */
    internal suspend fun executeCommand(command: DeviceCommand): CommandOutcome = when (command.type) {
        "REFRESH_ALL", "REFRESH_VOD", "REFRESH_SERIES", "REFRESH_CHANNELS", "RELOAD_CONFIG" -> refreshCatalog(command.type)
        "REFRESH_EPG" -> {
            // Prefers the watched guide, then the first channel with a guide; neither gives
            // NO_SOURCE.
            val source = activeGuide.get() ?: currentLibrary()?.live?.channels?.firstNotNullOfOrNull { it.guide }
                ?: return CommandOutcome.failed("NO_SOURCE")
            try {
                val programs = programGuide.load(source, Instant.now().epochSecond)
                guideSnapshot.set(source to programs)
                guideRefresh.update { it + 1 }
                CommandOutcome()
            } catch (failure: ProviderFailure) {
                CommandOutcome.failed("NETWORK")
            }
        }
        "TEST_CONNECTION" -> {
            device.config()
            CommandOutcome()
        }
        "CLEAR_CACHE" -> {
            // Clears Coil's memory cache and the stored guide, then bumps the guide revision so
            // observers reload.
            Coil.imageLoader(getApplication<Application>()).memoryCache?.clear()
            guideSnapshot.set(null)
            guideRefresh.update { it + 1 }
            CommandOutcome()
        }
        "REQUEST_DIAGNOSTICS" -> {
            // Reports the item count of the shown library as both previous and current, with no
            // changes.
            val summary = inventory(currentLibrary(), liveVisible = true, moviesVisible = true, seriesVisible = true)
            CommandOutcome(counts = CommandCounts(summary.size, summary.size, 0, 0, 0))
        }
        "SHOW_MESSAGE" -> command.payload?.takeIf { it.title.isNotBlank() && it.message.isNotBlank() }
            ?.also { message -> mutableMessages.update { (it + message).takeLast(20) } }
            ?.let { CommandOutcome() } ?: CommandOutcome.failed("INVALID_CONTENT")
        "STOP_PLAYBACK", "REVOKE_SESSION" -> {
            // Both types only signal playback observers here; the session itself is not changed.
            stop.emit(Unit)
            CommandOutcome()
        }
        else -> CommandOutcome.failed("NOT_SUPPORTED")
    }

    private fun currentLibrary(): MediaLibrary? = when (val value = mutableScreen.value) {
        is ActivationScreen.Connected -> value.library
        else -> null
    }

    // Reloads the catalog parts selected by [type] under the catalog lock and reports how its entries changed.
    private suspend fun refreshCatalog(type: String): CommandOutcome = catalogLock.withLock {
        // Part flags: REFRESH_VOD loads movies only, REFRESH_SERIES series only, REFRESH_CHANNELS
        // live only, REFRESH_ALL and RELOAD_CONFIG everything.
        val config = device.config()
        val scope = config.catalogScope()
        // The shown library is the baseline only for the same scope and when it has no errors;
        // otherwise the stored one is read.
        val current = currentLibrary()?.takeIf { activeScope.get() == scope && !hasCatalogErrors(it) }
            ?: catalogIo { catalogStore.read(scope) }
        val live = type !in listOf("REFRESH_VOD", "REFRESH_SERIES")
        val movies = type != "REFRESH_CHANNELS" && type != "REFRESH_SERIES"
        val series = type != "REFRESH_CHANNELS" && type != "REFRESH_VOD"
        // Movie or series refreshes need at least one XTREAM source.
        if (!live && config.sources.none { it.type == "XTREAM" }) return CommandOutcome.failed("NO_SOURCE")
        val next = loadLibrary(config, current, live, movies, series)
        // No sources and no live channels fails, except for RELOAD_CONFIG, which may publish an
        // empty library.
        if (config.sources.isEmpty() && next.live?.channels.isNullOrEmpty() && type != "RELOAD_CONFIG")
            return CommandOutcome.failed("NO_SOURCE")
        // Only the parts just loaded are checked for errors.
        if (hasCatalogErrors(next, live, movies || series)) return CommandOutcome.failed("INVALID_CONTENT")
        val before = inventory(current, live, movies, series)
        val after = inventory(next, live, movies, series)
        // A store write that yields null fails the command before anything is published.
        catalogIo { catalogStore.replace(scope, next) } ?: return CommandOutcome.failed("INTERNAL")
        // Only full reloads mark the scope applied.
        if (type in listOf("REFRESH_ALL", "RELOAD_CONFIG")) appliedScope.set(scope)
        publishLibrary(scope, next, retained = false)
        // Example: before {a, b, c}, after {b, c, d}, with b's fields changed, gives previous 3,
        // current 3, added 1, removed 1, changed 1.
        val counts = CommandCounts(
            previous = before.size,
            current = after.size,
            added = (after.keys - before.keys).size,
            removed = (before.keys - after.keys).size,
            changed = before.count { (id, item) -> id in after && after[id] != item },
        )
        CommandOutcome(counts = counts)
    }

    /**
     * Loads only the requested parts and takes the rest from fallback. For on-demand titles, an
     * unrequested kind keeps fallback's list while failures come from the new load.
     */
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
        // Channel rules must match the config revision, or the load fails with InvalidResponse.
        if (rules.revision != config.revision) throw InvalidResponse()
        val raw = catalogLoader.load(config.sources)
        val applied = raw.applyRules(rules)
        // Only a complete catalog is published early.
        if (applied.unavailableSources == 0) publishLive(applied)
        applied
    } else fallback?.live
        val onDemand = if (shouldLoadMovies || shouldLoadSeries) {
        val types = buildList {
            if (shouldLoadMovies) add(TitleKind.MOVIE)
            if (shouldLoadSeries) add(TitleKind.SERIES)
        }
        val loaded = this.onDemand.load(config.sources, types)
        OnDemandCatalog(
            movies = if (shouldLoadMovies) loaded.movies else fallback?.onDemand?.movies.orEmpty(),
            series = if (shouldLoadSeries) loaded.series else fallback?.onDemand?.series.orEmpty(),
            failures = loaded.failures,
        )
    } else fallback?.onDemand
        return MediaLibrary(live, onDemand)
    }

    /**
     * Maps each id to the fields compared for change counts. Series entries carry no stream URLs,
     * and a later kind replaces an earlier entry with the same id.
     */
    private fun inventory(
        library: MediaLibrary?,
        liveVisible: Boolean,
        moviesVisible: Boolean,
        seriesVisible: Boolean,
    ): Map<String, List<Any?>> = buildMap {
        if (liveVisible) library?.live?.channels?.forEach { put(it.id, listOf(it.name, it.group, it.artwork, it.adult, it.streams.map { stream -> stream.url })) }
        if (moviesVisible) library?.onDemand?.movies?.forEach { put(it.id, listOf(it.name, it.categories, it.artwork, it.adult, it.streams.map { stream -> stream.url })) }
        if (seriesVisible) library?.onDemand?.series?.forEach { put(it.id, listOf(it.name, it.categories, it.artwork, it.adult)) }
    }

    private fun DeviceConfig.catalogScope(): CatalogScope =
        CatalogScope(deviceId, customerId, revision)

    /**
     * live checks unavailable live sources and titles checks on-demand failures; with both
     * defaults, any error counts.
     */
    private fun hasCatalogErrors(
        library: MediaLibrary,
        live: Boolean = true,
        titles: Boolean = true,
    ): Boolean {
        if (live && (library.live?.unavailableSources ?: 0) > 0) return true
        return titles && (library.onDemand?.failures ?: 0) > 0
    }

    // The library is only shown while its scope is still active and the screen is online for the same customer.
    private fun publishLibrary(scope: CatalogScope, library: MediaLibrary?, retained: Boolean) {
        // update applies atomically against the current screen. retained marks a fallback shown
        // after a failed load.
        mutableScreen.update { screen ->
            if (activeScope.get() == scope &&
                screen is ActivationScreen.Connected &&
                screen.customerId == scope.customer &&
                !screen.offline
            ) {
                screen.copy(library = library, refreshing = false, retainedCatalog = retained)
            } else {
                screen
            }
        }
    }

    /**
     * Notice shown when the offline lease has run out.
     */
    internal fun leaseExpired(): ActivationScreen.Notice =
        ActivationScreen.Notice(
            "Çevrimdışı yetki süresi doldu",
            "Erişimi yenilemek için uygulamayı internete bağlayın.",
        )

    /**
     * Shows the stored grant's catalog and returns false when the grant has no expiry, is expired,
     * or the store read yields null. The on-screen library is reused only for the same customer
     * and applied scope; otherwise the store is read, with saved live channels shown early.
     */
    private suspend fun restoreCatalog(
        grant: StoredGrant,
        offline: Boolean
    ): Boolean {
        val expires = offlineAccess.expiry(grant) ?: return false
        if (expires <= SystemClock.elapsedRealtime()) return false
        val current = mutableScreen.value as? ActivationScreen.Connected
        var library = current?.library.takeIf {
            current?.customerId == grant.scope.customer && appliedScope.get() == grant.scope
        }
        var liveRevealed = false
        if (library == null) {
            library = catalogIo {
                // Saved live channels are shown as soon as they are read, before the full library is ready.
                catalogStore.read(grant.scope) { sourceLive ->
                    if (expires <= SystemClock.elapsedRealtime()) return@read
                    activeScope.set(grant.scope)
                    mutableScreen.value = ActivationScreen.Connected(
                        customerId = grant.scope.customer,
                        library = MediaLibrary(sourceLive, onDemand = null),
                        refreshing = true,
                        offline = offline
                    )
                    // Logs only the first early reveal.
                    if (!liveRevealed) {
                        liveRevealed = true
                        if (BuildConfig.DEBUG) Log.d(
                            "RSxtreamCatalog",
                            "Saved live channels ready"
                        )
                    }
                }
            } ?: return false
        }
        // Reading the store takes time, so expiry is checked again before applying.
        if (expires <= SystemClock.elapsedRealtime()) return false
        appliedScope.set(grant.scope)
        activeScope.set(grant.scope)
        // The screen is replaced only when the library instance, the offline flag or the
        // refreshing state differs, and the retained flag is kept.
        if (current == null ||
            current.library !== library ||
            current.offline != offline ||
            current.refreshing
        ) {
            mutableScreen.value = ActivationScreen.Connected(
                customerId = grant.scope.customer,
                library = library,
                offline = offline,
                retainedCatalog = current?.retainedCatalog == true
            )
        }
        return true
    }

    /**
     * Shows live channels that arrived during a full load. This is skipped when the scope changed,
     * the screen isn't connected, the scope is already applied, or the screen has more channels
     * (500 shown and 450 loaded keeps the 500).
     */
    internal fun revealInitialLive(scope: CatalogScope, live: LiveCatalog) {
        mutableScreen.update { current ->
            if (activeScope.get() != scope ||
                current !is ActivationScreen.Connected ||
                current.customerId != scope.customer ||
                appliedScope.get() == scope ||
                (current.library?.live?.channels?.size ?: 0) > live.channels.size
            ) {
                current
            } else {
                current.copy(
                    library = MediaLibrary(
                        live = live,
                        onDemand = current.library?.onDemand
                    )
                )
            }
        }
    }

    // Foreground loop: activates the device, checks the panel authorization and the
    // catalog lease, falls back to the stored grant during outages and waits for the next check.
    private suspend fun runForeground() = coroutineScope {
        var expiry: Job? = null
        // A retry sent before the loop started forces a panel check on the first pass.
        var forceCatalogRetry = retry.tryReceive().isSuccess

        // Replaces the lease timer; a null deadline only stops the running one.
        fun watch(deadline: Long?) {
            expiry?.cancel()
            expiry = deadline?.let { end ->
                launch { watchExpiry(end) }
            }
        }

        while (true) {
            ensureActive()
            var waitMs = retryDelayMs
            // A failing snapshot read shows a notice and waits for a retry before reading again.
            val cached = try {
                device.snapshot()
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                activeScope.set(null)
                mutableScreen.value = notice(error)
                awaitRetry()
                continue
            }
            val session = cached?.session
            // Without a confirmed session, the loop shows code entry and suspends on receive until
            // a code arrives. Success goes to Loading and starts the next pass; failure shows a
            // message, and the loop comes back here to wait again.
            if (session == null || !session.customerCodeConfirmed) {
                watch(deadline = null)
                activeScope.set(null)
                val canReuse = session != null
                val previous = mutableScreen.value as? ActivationScreen.CustomerCode
                mutableScreen.value = ActivationScreen.CustomerCode(canReuse, error = previous?.error)
                val code = customerCodes.receive()
                mutableScreen.value = ActivationScreen.CustomerCode(canReuse, busy = true)
                try {
                    device.activateCustomer(code)
                    locallyRevoked.set(false)
                    retryAfterFailure = 0L
                    mutableScreen.value = ActivationScreen.Loading
                } catch (cause: CancellationException) {
                    throw cause
                } catch (error: Exception) {
                    // The first matching case wins; for example, status 400 with code
                    // DEVICE_LIMIT_REACHED gets the device-limit message, and 429 is matched
                    // before 400.
                    val message = when {
                        error is NetworkFailure -> "Bağlantıyı kontrol edip tekrar deneyin."
                        error is ApiFailure && error.code == "DEVICE_LIMIT_REACHED" ->
                            "Cihaz limiti dolu. Kullanmadığınız bir cihazı panelden kaldırmak için yöneticinize ulaşın."
                        error is ApiFailure && error.code == "CUSTOMER_INACTIVE" -> "Müşteri hesabı etkin değil."
                        error is ApiFailure && error.status == 429 -> "Çok fazla deneme yapıldı. Biraz sonra tekrar deneyin."
                        error is ApiFailure && (error.status == 400 || error.code == "CUSTOMER_CODE_INVALID") ->
                            "Aktivasyon kodunu kontrol edip tekrar deneyin."
                        error is ApiFailure && error.status == 401 ->
                            "Cihaz doğrulanamadı. Tekrar deneyin. Sorun sürerse yöneticinize ulaşın."
                        else -> "Aktivasyon tamamlanamadı. Biraz sonra tekrar deneyin."
                    }
                    mutableScreen.value = ActivationScreen.CustomerCode(canReuse, error = message)
                }
                continue
            }

            val now = SystemClock.elapsedRealtime()
            // A grant counts only for this session's device, and is valid only while its expiry is
            // later than now.
            val grant = catalogIo { acceptedGrant() }
                ?.takeIf { it.scope.device == session.deviceId }
            val expires = grant?.let(offlineAccess::expiry)
            val valid = grant?.takeIf { expires != null && expires > now }
            // A grant already confirmed by the panel is trusted for one day, never past its expiry.
            val checkDue = if (expires != null && valid != null &&
                settingsPreferences.getString("last_panel_sync", null) == valid.syncKey()
            ) minOf(valid.checkedElapsed + dailyCheckMs, expires) else null
            when {
                valid != null -> watch(expires)
                // Without a valid grant, a connected screen is replaced by the lease notice.
                mutableScreen.value is ActivationScreen.Connected -> {
                    activeScope.set(null)
                    mutableScreen.value = leaseExpired()
                }
            }

            try {
                val backingOff = now < retryAfterFailure
                val restored = valid != null && restoreCatalog(valid, offline = backingOff)
                // The panel is skipped when no retry was forced and the loop is backing off, or
                // the restored grant's daily check isn't due. The loop then sleeps until the
                // earlier deadline, at least 1 ms.
                if (!forceCatalogRetry && (backingOff || restored && checkDue != null && now < checkDue)) {
                    val next = if (backingOff) retryAfterFailure else checkDue!!
                    if (BuildConfig.DEBUG && restored && !backingOff) {
                        Log.d("RSxtreamAccess", "Using cached daily authorization")
                    }
                    waitMs = (next - SystemClock.elapsedRealtime()).coerceAtLeast(1L)
                } else {
                    if (BuildConfig.DEBUG) Log.d("RSxtreamAccess", "Checking panel authorization")
                    val config = device.config()
                    // A mismatch throws IllegalStateException, which takes the non-outage branch
                    // below and shows the generic notice.
                    check(config.deviceId == session.deviceId && config.status == "ACTIVE")
                    val scope = config.catalogScope()
                    val state = mutableScreen.value as? ActivationScreen.Connected
                    val sameScope = activeScope.get() == scope
                    // A scope change clears the screen so the old customer's library is not shown
                    // under the new scope.
                    if (!sameScope && state != null) {
                        activeScope.set(null)
                        mutableScreen.value = ActivationScreen.Loading
                    }
                    val actualExpiry = catalogIo { actualExpiry(grant, scope, config, now) }
                    watch(actualExpiry)
                    // The lease timer is started before this check, so an already-expired deadline
                    // also ends in the error branch.
                    check(actualExpiry == null || actualExpiry > SystemClock.elapsedRealtime())
                    val current = state?.library?.takeIf { sameScope && !hasCatalogErrors(it) }
                    activeScope.set(scope)
                    mutableScreen.value = ActivationScreen.Connected(scope.customer, current, true)
                    // The shown library is the baseline only when already applied; otherwise it is
                    // read from the store.
                    val baseline = current?.takeIf { appliedScope.get() == scope }
                        ?: catalogIo { baselineLibrary(scope) }
                    if (baseline != null) appliedScope.set(scope)
                    if (baseline != null && activeScope.get() == scope) {
                        mutableScreen.value = ActivationScreen.Connected(scope.customer, baseline, true)
                    }
                    catalogLock.withLock {
                        // A failed load becomes null and is handled as invalid content below.
                        val next = try {
                            loadLibrary(config, baseline, shouldLoadLive = true, shouldLoadMovies = true, shouldLoadSeries = true) {
                                revealInitialLive(scope, it)
                            }
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (error: Exception) {
                            null
                        }
                        ensureActive()
                        // Results are dropped when the scope changed during the load.
                        if (activeScope.get() == scope) {
                            val invalid = next == null || hasCatalogErrors(next)
                            if (!invalid && catalogIo { replaceCatalog(scope, next) } != null) {
                                appliedScope.set(scope)
                            }
                            if (invalid) reportError("SYNC", "INVALID_CONTENT")
                            // An invalid download keeps showing the last good library when there is one.
                            val fallback = baseline ?: (mutableScreen.value as? ActivationScreen.Connected)?.library
                            publishLibrary(
                                scope,
                                if (invalid && fallback != null) fallback else next,
                                invalid && fallback != null,
                            )
                        }
                    }
                    val revision = scope.revision.takeIf { appliedScope.get() == scope }
                    // The heartbeat reports the revision only once the library is applied. A
                    // server revision that differs clears the stored library and reloads after 1
                    // s.
                    val heartbeat = device.heartbeat(revision, BuildConfig.VERSION_NAME)
                    if (heartbeat.revision != scope.revision) {
                        catalogIo { catalogStore.clearLibrary() }
                        watch(deadline = null)
                        activeScope.set(null)
                        mutableScreen.value = ActivationScreen.Loading
                        waitMs = 1_000L
                    } else {
                        // The realtime signal is connected once the panel has accepted the session.
                        toleratePanelFailure { signals.connect(device.signalToken()) }
                        syncPanel(session.deviceId, config)
                        // The sync key is saved only for a grant of this scope, which lets the
                        // next passes skip the panel until the daily check is due.
                        val accepted = catalogIo { acceptedGrant() }
                        if (accepted != null && accepted.scope == scope) {
                            settingsPreferences.edit().putString("last_panel_sync", accepted.syncKey()).apply()
                        }
                        retryAfterFailure = 0L
                        // Without an expiry the loop waits 15 min. Otherwise it waits until the
                        // earlier of one day after this pass and the expiry: an expiry two hours
                        // away gives about two hours.
                        waitMs = if (actualExpiry == null) {
                            retryDelayMs
                        } else {
                            (minOf(now + dailyCheckMs, actualExpiry) - SystemClock.elapsedRealtime())
                                .coerceAtLeast(1L)
                        }
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                // An outage is a network failure or a 5xx status other than MAINTENANCE; anything
                // else is handled as a rejection.
                val unavailable = error is NetworkFailure ||
                    error is ApiFailure && error.status >= 500 && error.code != "MAINTENANCE"
                if (unavailable) {
                    // Service outage: back off and keep the stored grant if it can still be restored.
                    retryAfterFailure = SystemClock.elapsedRealtime() + retryDelayMs
                    if (valid == null || !restoreCatalog(valid, offline = true)) {
                        activeScope.set(null)
                        mutableScreen.value = if (expires != null && expires <= SystemClock.elapsedRealtime()) {
                            leaseExpired()
                        } else {
                            notice(error)
                        }
                    }
                } else {
                    // A rejection clears the screen and stops the lease timer. 401, 403 and
                    // MAINTENANCE drop the grant. A 401 that leaves no session goes straight back
                    // to code entry, and 429 waits 60 s.
                    activeScope.set(null)
                    watch(deadline = null)
                    mutableScreen.value = notice(error)
                    if (error is ApiFailure && (error.status in listOf(401, 403) || error.code == "MAINTENANCE")) {
                        catalogIo { dropCatalogGrant() }
                    }
                    if (error is ApiFailure && error.status == 401 && device.snapshot()?.session == null) continue
                    if (error is ApiFailure && error.status == 429) waitMs = 60_000L
                }
            }
            // A shown notice counts the wait down in whole seconds until the next attempt.
            val end = SystemClock.elapsedRealtime() + waitMs
            val countdown = launch {
                while (true) {
                    // Rounds up: 59,500 ms left shows 60 s.
                    mutableScreen.update { (it as? ActivationScreen.Notice)?.copy(waitSeconds = (end - SystemClock.elapsedRealtime() + 999) / 1000, retrying = false) ?: it }
                    delay(1_000)
                }
            }
            // A retry ends the wait early and forces a panel check on the next pass; a timeout
            // gives false.
            forceCatalogRetry = withTimeoutOrNull(waitMs) { retry.receive() } != null
            countdown.cancel()
            // Marks a shown notice as retrying before the next pass.
            mutableScreen.update { (it as? ActivationScreen.Notice)?.copy(retrying = true) ?: it }
        }
    }

    // Key made of device, revision, boot, check time and a fixed "20" suffix.
    private fun StoredGrant.syncKey(): String =
        "${scope.device}/${scope.revision}/" +
            "${boot}/${checkedElapsed}/20"

    /**
     * The first matching case wins. MAINTENANCE is checked before 403, and
     * INSTALLATION_ALREADY_LINKED before 409, so a 409 with that code gets the linked-device
     * notice.
     */
    internal fun notice(failure: Exception): ActivationScreen.Notice = when {
        failure is NetworkFailure -> ActivationScreen.Notice(
            "Sunucuya ulaşılamıyor",
            "İnternet bağlantısını kontrol edip tekrar deneyin.",
        )

        failure is InvalidResponse -> ActivationScreen.Notice(
            "Sunucu yanıtı okunamadı",
            "Biraz sonra tekrar deneyin.",
        )

        failure is ApiFailure && failure.code == "MAINTENANCE" -> ActivationScreen.Notice(
            "Bakım çalışması",
            "Sunucu hazır olduğunda bağlantı yeniden kurulacak.",
        )

        failure is ApiFailure && failure.status == 403 -> {
            // A null code makes the comparison below false, so settings are not offered.
            val code = failure.code
            ActivationScreen.Notice(
            "Abonelik erişimi kapalı",
            "Aboneliğinizi kontrol etmek için yöneticinize ulaşın.",
            settingsAvailable = code?.startsWith("ACCESS_") == true,
            )
        }

        failure is ApiFailure && failure.code == "INSTALLATION_ALREADY_LINKED" -> ActivationScreen.Notice(
            "Cihaz zaten eşleştirilmiş",
            "Yöneticiniz panelden eski cihaz kaydını iptal ettikten sonra tekrar deneyin.",
        )

        failure is ApiFailure && failure.status == 409 -> ActivationScreen.Notice(
            "Kod alınamadı",
            "Birkaç saniye sonra tekrar deneyin.",
        )

        failure is ApiFailure && failure.status == 401 -> ActivationScreen.Notice(
            "Cihaz yetkisi doğrulanamadı",
            "Cihaz iptal edildiyse yeniden etkinleştirin. İlk kurulumda cihaz tarih ve saatini kontrol edin.",
            retryLabel = "Yeniden etkinleştir",
        )

        failure is ApiFailure && failure.status == 429 -> ActivationScreen.Notice(
            "Çok fazla istek",
            "Bir dakika bekleyip tekrar deneyin.",
        )

        failure is ApiFailure -> ActivationScreen.Notice(
            "Sunucu isteği tamamlanamadı",
            "Biraz sonra tekrar deneyin.",
        )

        else -> ActivationScreen.Notice(
            "Cihaz kaydı okunamadı",
            "Uygulamayı yeniden açın. Sorun sürerse yöneticinize ulaşın.",
        )
    }
}

private fun <T : Throwable> Throwable.rethrow(): Nothing = throw this as T

package com.calroren.rsxtream

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.PlaybackException
import com.calroren.rsxtream.catalog.FavoriteStore
import com.calroren.rsxtream.catalog.Favorites
import com.calroren.rsxtream.catalog.GuideSource
import com.calroren.rsxtream.catalog.JvmGuideFormats
import com.calroren.rsxtream.catalog.LiveCatalogLoader
import com.calroren.rsxtream.catalog.OkHttpProviderGateway
import com.calroren.rsxtream.catalog.OnDemandLoader
import com.calroren.rsxtream.catalog.Program
import com.calroren.rsxtream.catalog.ProgramGuide
import com.calroren.rsxtream.catalog.ProviderAccountLoader
import com.calroren.rsxtream.catalog.ResumePoints
import com.calroren.rsxtream.catalog.ResumeStore
import com.calroren.rsxtream.device.CommandMessage
import com.calroren.rsxtream.device.DeviceApi
import com.calroren.rsxtream.device.DeviceClient
import com.calroren.rsxtream.device.DeviceCommandRunner
import com.calroren.rsxtream.device.DeviceInfo
import com.calroren.rsxtream.device.DeviceMessage
import com.calroren.rsxtream.device.Ed25519DeviceCrypto
import com.calroren.rsxtream.device.OkHttpDeviceTransport
import com.calroren.rsxtream.device.VersionPolicy
import com.calroren.rsxtream.device.deviceJson
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString

class ActivationModel(app: Application) : AndroidViewModel(app) {
    private var panelDeviceId: String? = null
    private var retryAfterFailure = 0L
    private val appPreferences = app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    private val mutableScreen = MutableStateFlow<ActivationScreen>(ActivationScreen.Loading)
    val screen = mutableScreen.asStateFlow()

    /**
     * Conflated, so several retry taps before the signal is consumed collapse into one pending
     * retry.
     */
    private val retry = Channel<Unit>(Channel.CONFLATED)
    // Holds one pending code; a second submission is rejected while it is still queued.
    private val customerCodes = Channel<String>(1)
    /**
     * When 20 reports are pending, the oldest is dropped so trySend never suspends or fails for
     * lack of room; the newest 20 are kept.
     */
    private val errorReports = Channel<Pair<String, String>>(20, BufferOverflow.DROP_OLDEST)
    private val catalogLock = Mutex()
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

    private val locallyRevoked = AtomicBoolean()
    /**
     * One buffered slot lets tryEmit succeed without suspending while a collector is still
     * handling the previous stop.
     */
    private val stop = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val stopPlayback = stop.asSharedFlow()
    private val guideRefresh = MutableStateFlow(0)
    val guideRevision = guideRefresh.asStateFlow()
    private val liveEpgSource = AtomicReference<GuideSource?>()
    private val liveEpgPrograms = AtomicReference<Pair<GuideSource, List<Program>>?>()

    private val provider = OkHttpProviderGateway()
    private val accountLoader = ProviderAccountLoader(provider)
    private val network = app.getSystemService(ConnectivityManager::class.java)
    val adultPin = AdultPinStore(app)
    private val liveCatalog = LiveCatalogLoader(provider)
    private val movieCatalog = OnDemandLoader(provider)
    private val liveEpg = ProgramGuide(provider, JvmGuideFormats())

    private val preferences = app.getSharedPreferences("favorites", Context.MODE_PRIVATE)
    private val accountSnapshots = app.getSharedPreferences("account_snapshot", Context.MODE_PRIVATE)
    private val accountSnapshotRevision = MutableStateFlow(0)
    val settingsRevision = accountSnapshotRevision.asStateFlow()
    private val mutableDarkTheme = MutableStateFlow(appPreferences.getBoolean("dark", true))
    val darkTheme = mutableDarkTheme.asStateFlow()
    private val playbackPreferences = app.getSharedPreferences("playback_progress", Context.MODE_PRIVATE)
    val resumePoints = ResumePoints(object : ResumeStore {
        override fun read(customerId: String, mediaId: String): Long? =
            playbackPreferences.getLong("$customerId/$mediaId", 0).takeIf { it > 0 }
        override fun write(customerId: String, mediaId: String, positionMs: Long?) {
            val key = "$customerId/$mediaId"
            // A null position removes the saved key instead of storing a value.
            playbackPreferences.edit().apply { if (positionMs == null) remove(key) else putLong(key, positionMs) }.apply()
        }
    })
    private val favorites = Favorites(object : FavoriteStore {
        // The set returned by getStringSet must not be modified, so callers receive a copy.
        override fun read(customerId: String): Set<String> = preferences.getStringSet(customerId, emptySet()).orEmpty().toSet()
        override fun write(customerId: String, ids: Set<String>) = preferences.edit().putStringSet(customerId, ids).apply()
    })
    private val api = DeviceApi(OkHttpDeviceTransport("https://device-api.example"))
    private val catalogStore = CatalogStore(app)
    private val offlineAccess = OfflineAccess(app, api, catalogStore)
    private val activeScope = AtomicReference<CatalogScope?>()
    private val appliedScope = AtomicReference<CatalogScope?>()

    /**
     * Created on first use. A blank model name falls back to "Android" and is capped at 120
     * characters.
     */
    private val device by lazy {
        DeviceClient(
            api = api,
            store = AndroidDeviceStore(app),
            crypto = Ed25519DeviceCrypto(),
            info = DeviceInfo(
                Build.MODEL.ifBlank { "Android" }.take(120),
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                "0.12.5",
            ),
            epochSeconds = { System.currentTimeMillis() / 1000 },
        )
    }
    private val commands by lazy {
        // The last lambda supplies a new random UUID string on each call.
        DeviceCommandRunner(device, AndroidCommandJournal(app), { command, receipt -> handleCommand(command, receipt) }) {
            UUID.randomUUID().toString()
        }
    }

    fun setDarkTheme(dark: Boolean) {
        // The flag is persisted before the flow updates; apply() writes to disk asynchronously.
        appPreferences.edit().putBoolean("dark", dark).apply()
        mutableDarkTheme.value = dark
    }

    fun retry() {
        retry.trySend(Unit)
    }

    suspend fun verifyParentalSetup(code: String) {
        // The work runs on the IO dispatcher; any exception from verifyCustomerCode propagates to
        // the caller.
        withContext(Dispatchers.IO) { device.verifyCustomerCode(code) }
    }

    fun submitCustomerCode(code: String) {
        // Only a CustomerCode screen that is not already busy accepts a code, so a second tap
        // during submission is ignored.
        val current = mutableScreen.value as? ActivationScreen.CustomerCode ?: return
        if (current.busy) return
        // Marks the screen busy and clears the old error before queueing, so the UI locks even if
        // the code is consumed at once.
        mutableScreen.value = current.copy(busy = true, error = null)
        // Restore the screen when the code could not be queued.
        if (!customerCodes.trySend(code).isSuccess) {
            // This puts back the original state, including busy = false and any earlier error.
            mutableScreen.value = current
        }
    }

    fun reportPlayback(error: PlaybackException) {
        // Error codes not listed here are reported as "INTERNAL".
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
            errorReports.trySend(category to code)
        }
    }

    fun dismissMessage() {
        // Removes the first (oldest) message; an empty list stays empty.
        mutableMessages.update { it.drop(1) }
    }
}

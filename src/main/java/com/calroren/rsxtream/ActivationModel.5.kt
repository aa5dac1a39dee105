package com.calroren.rsxtream

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.calroren.rsxtream.catalog.Favorites
import com.calroren.rsxtream.catalog.GuideSource
import com.calroren.rsxtream.catalog.Program
import com.calroren.rsxtream.catalog.ProgramGuide
import com.calroren.rsxtream.device.CommandMessage
import com.calroren.rsxtream.device.DeviceConfig
import com.calroren.rsxtream.device.DeviceMessage
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class ActivationModel(application: Application) : AndroidViewModel(application) {
    private var panelDeviceId: String? = null
    /**
     * With unlimited capacity, queuing a report never waits for the queue to drain.
     */
    private val errorReports = Channel<Pair<String, String>>(Channel.UNLIMITED)
    private val mutableInbox = MutableStateFlow<List<DeviceMessage>>(emptyList())
    private val mutableMessages = MutableStateFlow<List<CommandMessage>>(emptyList())
    internal val locallyRevoked = AtomicBoolean(false)
    private val activeGuide = AtomicReference<GuideSource?>()
    private val guideSnapshot = AtomicReference<Pair<GuideSource, List<Program>>?>()
    private val programGuide = ProgramGuide()
    private val favorites = Favorites()

    // Reuses the cached guide for the same source while any of its programs hasn't ended yet.
    suspend fun program(source: GuideSource): List<Program> = withContext(Dispatchers.Default) {
        guideSnapshot.get()
            ?.takeIf { cached -> cached.first == source && cached.second.any { it.end > Instant.now().epochSecond } }
            ?.second
            ?: programGuide.load(source, Instant.now().epochSecond)
    }

    fun watchGuide(source: GuideSource?) {
        activeGuide.set(source)
    }

    fun favorites(customerId: String): Set<String> =
        favorites.forCustomer(customerId)

    fun toggleFavorite(customerId: String, id: String): Set<String> =
        favorites.toggle(customerId, id)

    suspend fun whileVisible() = withContext(Dispatchers.IO) { runForeground() }

    private suspend fun syncPanel(deviceId: String, config: DeviceConfig) {
        // A different device clears the inbox and messages so entries from the previous device are
        // not shown for this one.
        if (deviceId != panelDeviceId) {
            panelDeviceId = deviceId
            mutableInbox.value = emptyList()
            mutableMessages.value = emptyList()
        }
        toleratePanelFailure { checkVersion() }
        toleratePanelFailure {
            commands.drain { command, revision ->
                if (command.action != "rename" || command.name.isBlank()) return@drain false
                device.rename(command.name, revision)
            }
        }
        // Once revoked locally, the inbox, subscription and queued error reports are left alone;
        // the version check and command drain above still run.
        if (locallyRevoked.get()) return
        toleratePanelFailure { fetchInbox() }
        toleratePanelFailure {
            val subscription = device.subscription()
            // Settings are saved only when the subscription belongs to the configured customer.
            if (subscription.customerId == config.customerId) {
                saveSettings(subscription, config.sources)
            }
        }
        while (true) {
            // tryReceive never suspends, so the loop ends as soon as the queue is empty.
            val outcome = errorReports.tryReceive().getOrNull() ?: break
            // Each report gets a fresh random id.
            toleratePanelFailure { device.errorReport(UUID.randomUUID().toString(), outcome.first, outcome.second) }
        }
    }

}

package com.calroren.rsxtream

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import coil.Coil
import com.calroren.rsxtream.catalog.GuideSource
import com.calroren.rsxtream.catalog.MediaLibrary
import com.calroren.rsxtream.catalog.Program
import com.calroren.rsxtream.catalog.ProgramGuide
import com.calroren.rsxtream.catalog.ProviderFailure
import com.calroren.rsxtream.device.CommandCounts
import com.calroren.rsxtream.device.CommandMessage
import com.calroren.rsxtream.device.CommandOutcome
import com.calroren.rsxtream.device.DeviceCommand
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ActivationModel(application: Application) : AndroidViewModel(application) {
    internal val mutableScreen = MutableStateFlow<ActivationScreen>(ActivationScreen.Loading)
    private val mutableMessages = MutableStateFlow<List<CommandMessage>>(emptyList())
    private val stop = MutableSharedFlow<Unit>()
    private val guideRefresh = MutableStateFlow(0)
    private val activeGuide = AtomicReference<GuideSource?>(null)
    private val guideSnapshot = AtomicReference<Pair<GuideSource, List<Program>>?>(null)
    private val programGuide = ProgramGuide()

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
     * SHOW_MESSAGE keeps only the newest 20 messages and rejects a missing payload or a blank
     * title or message.
     */
    internal suspend fun executeCommand(command: DeviceCommand): CommandOutcome = when (command.type) {
        "REFRESH_ALL", "REFRESH_VOD", "REFRESH_SERIES", "REFRESH_CHANNELS", "RELOAD_CONFIG" -> refreshCatalog(command.type)
        "REFRESH_EPG" -> {
            // A guide chosen earlier wins. Otherwise the first channel in the current library that
            // has a guide is used. With no library (screen not Connected) the command fails with
            // NO_SOURCE.
            val source = activeGuide.get() ?: currentLibrary()?.live?.channels?.firstNotNullOfOrNull { it.guide }
                ?: return CommandOutcome.failed("NO_SOURCE")
            try {
                val programs = programGuide.load(source, Instant.now().epochSecond)
                guideSnapshot.set(source to programs)
                // The counter must change on every refresh, because a StateFlow drops a value
                // equal to its current one. The snapshot is set first so collectors that react to
                // the bump read the new programs.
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
            Coil.imageLoader(getApplication<Application>()).memoryCache?.clear()
            guideSnapshot.set(null)
            guideRefresh.update { it + 1 }
            CommandOutcome()
        }
        "REQUEST_DIAGNOSTICS" -> {
            val summary = inventory(currentLibrary(), live = true, movies = true, series = true)
            CommandOutcome(counts = CommandCounts(summary.size, summary.size, 0, 0, 0))
        }
        "SHOW_MESSAGE" -> command.payload?.takeIf { it.title.isNotBlank() && it.message.isNotBlank() }
            ?.also { message -> mutableMessages.update { (it + message).takeLast(20) } }
            ?.let { CommandOutcome() } ?: CommandOutcome.failed("INVALID_CONTENT")
        "STOP_PLAYBACK", "REVOKE_SESSION" -> {
            // If nothing is collecting, this emission is dropped, not queued.
            stop.emit(Unit)
            CommandOutcome()
        }
        else -> CommandOutcome.failed("NOT_SUPPORTED")
    }

    private fun currentLibrary(): MediaLibrary? = when (val value = mutableScreen.value) {
        is ActivationScreen.Connected -> value.library
        else -> null
    }

}

/*
 * Composable function object that draws the activation UI on a full-screen surface in the theme's
 * background colour. It holds the model, the activity, the saveable media state and the screen,
 * version, inbox and message state holders. It also holds the update, notifications, settings and
 * protected-library flags and the seen-update version code. On each call it builds an
 * ActivationContent from all of these and invokes it.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier

import com.calroren.rsxtream.device.CommandMessage
import com.calroren.rsxtream.device.DeviceMessage
import com.calroren.rsxtream.device.VersionPolicy

/**
 * The read-only State holders are only handed on, while the MutableState holders also allow writes
 * by whatever content receives them.
 */
internal class MainActivityContent(
    private val model: ActivationModel,
    private val activity: MainActivity,
    private val mediaState: SaveableStateHolder,
    private val seenUpdate: MutableState<Int>,
    private val screen: androidx.compose.runtime.State<ActivationScreen>,
    private val version: androidx.compose.runtime.State<VersionPolicy?>,
    private val update: MutableState<Boolean>,
    private val notifications: MutableState<Boolean>,
    private val inbox: androidx.compose.runtime.State<List<DeviceMessage>>,
    private val settings: MutableState<Boolean>,
    private val protectedLibrary: MutableState<Boolean>,
    private val messages: androidx.compose.runtime.State<List<CommandMessage>>,
) : @Composable () -> Unit {
    /** Draws themed activation content. */
    @Composable override fun invoke() {
        // fillMaxSize makes the surface cover all available space, so the background colour shows
        // behind everything ActivationContent draws.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // The state holders are passed without reading them here, so ActivationContent reads
            // their values itself.
            ActivationContent(model, activity, mediaState, seenUpdate, screen, version, update, notifications, inbox, settings, protectedLibrary, messages)()
        }
    }
}

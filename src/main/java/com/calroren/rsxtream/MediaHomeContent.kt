/*
 * Composable function object that draws MediaHome for a connected screen. It passes the unread
 * inbox count, the protected-library flag and callbacks that clear that flag or set the
 * notifications and settings flags.
 */
package com.calroren.rsxtream

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.calroren.rsxtream.device.DeviceMessage

internal class MediaHomeContent(
    private val current: ActivationScreen.Connected,
    private val activity: MainActivity,
    private val model: ActivationModel,
    private val inbox: androidx.compose.runtime.State<List<DeviceMessage>>,
    private val protectedLibrary: MutableState<Boolean>,
    private val notifications: MutableState<Boolean>,
    private val settings: MutableState<Boolean>,
) : @Composable () -> Unit {
    /** Draws the media home screen with the unread inbox count. */
    @Composable override fun invoke() {
        // A message is unread when readAt is null, so with three messages of which one is read,
        // the count is 2. Each callback is remembered without keys, so the same lambda is kept
        // across recompositions.
        MediaHome(
            current,
            activity.lifecycle,
            model,
            inbox.value.count { it.readAt == null },
            protectedLibrary.value,
            remember { { protectedLibrary.value = false } },
            remember { { notifications.value = true } },
            remember { { settings.value = true } },
        )
    }
}

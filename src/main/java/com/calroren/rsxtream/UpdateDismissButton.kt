/*
 * Composable function object drawing a text button labelled by InstallUpdateLabel; a click marks
 * the release as seen and raises the update flag.
 */
package com.calroren.rsxtream

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.calroren.rsxtream.device.AppRelease

internal class UpdateDismissButton(
    private val seenUpdate: MutableState<Int>,
    private val available: AppRelease,
    private val update: MutableState<Boolean>,
) : @Composable () -> Unit {
    /** Draws the button that dismisses the available update and opens the update view. */
    @Composable override fun invoke() {
        // The click lambda is rebuilt only when seenUpdate or available changes; a click stores
        // the versionCode first, then sets update to true.
        TextButton(
            onClick = remember(seenUpdate, available) {
                { dismissUpdate(available, seenUpdate); update.value = true }
            },
            content = { InstallUpdateLabel() },
        )
    }
}

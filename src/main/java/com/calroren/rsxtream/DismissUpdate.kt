package com.calroren.rsxtream

import androidx.compose.runtime.MutableState

import com.calroren.rsxtream.device.AppRelease

/**
 * Dismisses the captured release against seenUpdate each time it is invoked.
 */
internal class DismissUpdate(
    private val available: AppRelease,
    private val seenUpdate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        dismissUpdate(available, seenUpdate)
    }
}

/** Records the release's versionCode as seen, so its optional prompt is not offered again. */
internal fun dismissUpdate(available: AppRelease, seenUpdate: MutableState<Int>) {
    seenUpdate.value = available.versionCode
}

/*
 * Waits until the elapsed-realtime deadline, at once if it has passed. It then clears the active
 * scope and replaces a connected screen with the lease notice.
 */
package com.calroren.rsxtream

import android.os.SystemClock
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun ActivationModel.watchExpiry(end: Long) {
        delay((end - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        activeScope.set(null)
        mutableScreen.update { screen ->
            if (screen is ActivationScreen.Connected) leaseExpired() else screen
        }
}

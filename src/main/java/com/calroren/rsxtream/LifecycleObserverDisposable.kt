/*
 * Disposable effect result that, when disposed, detaches the given lifecycle observer from the
 * activity's lifecycle so it stops receiving events.
 */
package com.calroren.rsxtream

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /** Removes the observer from the activity's lifecycle. */
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}

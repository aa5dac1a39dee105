package com.calroren.rsxtream

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect block, so the cleanup reaches model.
 */
class WatchGuideDisposable(
    private val model: ActivationModel,
) : DisposableEffectResult {
    // Stops watching the guide when the effect leaves the composition.
    override fun dispose() {
        model.watchGuide(null)
    }
}

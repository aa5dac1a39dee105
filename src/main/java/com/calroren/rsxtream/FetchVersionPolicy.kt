package com.calroren.rsxtream

import com.calroren.rsxtream.device.VersionPolicy

/**
 * Always sends the fixed argument 20; callers cannot change it.
 */
internal suspend fun ActivationModel.fetchVersionPolicy(): VersionPolicy = api.version(20)

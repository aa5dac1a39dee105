package com.calroren.rsxtream

import com.calroren.rsxtream.device.VersionPolicy

/**
 * Always sends this build's version code; callers cannot change it.
 */
internal suspend fun ActivationModel.fetchVersionPolicy(): VersionPolicy = api.version(BuildConfig.VERSION_CODE)

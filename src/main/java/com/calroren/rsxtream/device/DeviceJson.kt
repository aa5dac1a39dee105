package com.calroren.rsxtream.device

import kotlinx.serialization.json.Json

/** The one Json of the device layer; fields the app does not know are skipped. */
internal val deviceJson = Json { ignoreUnknownKeys = true }

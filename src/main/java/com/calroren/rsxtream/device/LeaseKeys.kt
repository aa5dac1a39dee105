package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/** Offline lease signing keys. */
@Serializable
class LeaseKeys(val keys: List<LeaseKey>)

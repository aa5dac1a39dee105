package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/** `{"confirmed": bool}` payload. */
@Serializable
internal class Confirmation(val confirmed: Boolean)

package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/** `{"confirmed": bool}` payload. */
@Serializable
private class Confirmation(val confirmed: Boolean)

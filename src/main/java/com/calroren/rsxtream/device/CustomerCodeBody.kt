package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/** Carries a bare `{"code": ...}`. */
@Serializable
internal class CustomerCodeBody(val code: String)

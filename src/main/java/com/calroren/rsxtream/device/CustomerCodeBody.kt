package com.calroren.rsxtream.device

import kotlinx.serialization.Serializable

/** Carries a bare `{"code": ...}`. */
@Serializable
private class CustomerCodeBody(val code: String)

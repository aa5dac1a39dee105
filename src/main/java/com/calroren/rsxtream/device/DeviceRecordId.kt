package com.calroren.rsxtream.device

private val recordId = Regex("[A-Za-z0-9_-]{1,128}")

/** Ids that may go into a request path; callable as isDeviceRecordId(id) and id.isDeviceRecordId(). */
internal val isDeviceRecordId: String.() -> Boolean = { matches(recordId) }

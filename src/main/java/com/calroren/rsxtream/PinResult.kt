/*
 * Lists the outcomes of a PIN check, including lockout and storage failure.
 */
package com.calroren.rsxtream

internal enum class PinResult { OK, UNSET, INVALID, WRONG, LOCKED, STORAGE_ERROR }

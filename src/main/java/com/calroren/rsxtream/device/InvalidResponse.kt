/*
 * Exception with a fixed message, visible only within this module.
 */
package com.calroren.rsxtream.device

internal class InvalidResponse : Exception("Invalid device API response")

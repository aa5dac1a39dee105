package com.calroren.rsxtream

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
 */
private const val dailyCheckMs = 24 * 60 * 60 * 1000L

/**
 * 15 × 60 × 1000 = 900,000 ms, fifteen minutes.
 */
private const val retryDelayMs = 15 * 60 * 1000L

/*
 * Holds an Xtream account's expiry time, unlimited flag and inactive flag.
 */
package com.calroren.rsxtream.catalog

class ProviderAccount(
    val expiresAt: Long?,
    val unlimited: Boolean,
    val inactive: Boolean,
)

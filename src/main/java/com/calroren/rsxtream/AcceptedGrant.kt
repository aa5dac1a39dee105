/*
 * Returns the grant held in catalogStore, which may be null.
 */
package com.calroren.rsxtream

internal suspend fun ActivationModel.acceptedGrant(): StoredGrant? = catalogStore.grant()

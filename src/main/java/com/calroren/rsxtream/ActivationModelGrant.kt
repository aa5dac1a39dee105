package com.calroren.rsxtream

/**
 * Returns the catalog store's grant as is, null included, without caching it.
 */
private suspend fun ActivationModel.grantStoredGrant(): StoredGrant? = catalogStore.grant()

package com.calroren.rsxtream

/**
 * Same single clearGrant call as releaseCatalogGrant and revokeCatalogGrant.
 */
private suspend fun ActivationModel.dropCatalogGrant() {
    catalogStore.clearGrant()
}

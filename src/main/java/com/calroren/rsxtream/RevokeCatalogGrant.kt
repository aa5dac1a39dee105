/*
 * File-private helper that clears catalogStore's stored grant.
 */
package com.calroren.rsxtream

private suspend fun ActivationModel.revokeCatalogGrant() {
    catalogStore.clearGrant()
}

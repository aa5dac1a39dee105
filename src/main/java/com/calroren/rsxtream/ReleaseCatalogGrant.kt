/*
 * File-private helper that clears the stored catalog grant through catalogStore.
 */
package com.calroren.rsxtream

private suspend fun ActivationModel.releaseCatalogGrant() {
    catalogStore.clearGrant()
}

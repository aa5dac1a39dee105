/*
 * Removes the stored catalog grant by delegating to catalogStore.clearGrant.
 */
package com.calroren.rsxtream

internal suspend fun ActivationModel.dropCatalogGrant() {
    catalogStore.clearGrant()
}

/*
 * Reads the grant stored in the model's catalog store.
 */
package com.calroren.rsxtream

private suspend fun ActivationModel.storedGrant(): StoredGrant? = catalogStore.grant()

/*
 * Overwrites the library stored for scope with library through catalogStore.replace.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.catalog.MediaLibrary

internal suspend fun ActivationModel.replaceCatalog(
    scope: CatalogScope,
    library: MediaLibrary,
) {
    catalogStore.replace(scope, library)
}

/*
 * Reads the scope's library from catalogStore, mapping its live data through revealInitialLive.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.catalog.MediaLibrary

internal suspend fun ActivationModel.baselineLibrary(
    scope: CatalogScope,
): MediaLibrary? =
    catalogStore.read(scope) { live -> revealInitialLive(scope, live) }

/*
 * Serializable movie and series title lists plus a count of failures.
 */
package com.calroren.rsxtream.catalog

import kotlinx.serialization.Serializable

@Serializable
class OnDemandCatalog(
    val movies: List<CatalogTitle>,
    val series: List<CatalogTitle>,
    val failures: Int,
)

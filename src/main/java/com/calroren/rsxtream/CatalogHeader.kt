/*
 * Serializable record holding a snapshot string, nullable integers for live, movies and series,
 * and a flag that defaults to false.
 */
package com.calroren.rsxtream

import kotlinx.serialization.Serializable

@Serializable
class CatalogHeader(
    val snapshot: String,
    val live: Int?,
    val movies: Int?,
    val series: Int?,
    val rulesApplied: Boolean = false
)

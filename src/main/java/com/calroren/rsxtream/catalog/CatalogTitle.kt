/*
 * Holds one catalog entry as a serializable record; when input omits streams, categories or adult,
 * they default to empty lists and false.
 */
package com.calroren.rsxtream.catalog

import com.calroren.rsxtream.device.ProviderSource
import kotlinx.serialization.Serializable

/**
 * As a plain class rather than a data class, two instances compare by reference, not by field
 * values.
 */
@Serializable
class CatalogTitle(
    val id: String,
    val itemId: String,
    val name: String,
    val kind: TitleKind,
    val artwork: String?,
    val summary: String?,
    val source: ProviderSource,
    val streams: List<LiveStream> = emptyList(),
    val categories: List<String> = emptyList(),
    val adult: Boolean = false,
)

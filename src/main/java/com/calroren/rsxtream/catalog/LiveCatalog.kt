@file:JvmName("LiveCatalogKt")

package com.calroren.rsxtream.catalog

import kotlinx.serialization.Serializable

/**
 * The channel list and the unavailable-source count, serializable with kotlinx.serialization.
 */
@Serializable
internal class LiveCatalog(val channels: List<LiveChannel>, val unavailableSources: Int)

/** True only for an explicit "1", "true" or "yes" flag value. */
public fun adultFlag(value: String?): Boolean = value?.trim()?.lowercase() in setOf("1", "true", "yes")

/** Adult markers matched against an upper-cased label. */
private val adultMarker = Regex(
    "(?:^|[^\\p{L}\\p{N}])(?:XX+X|ADULT(?:S|O|OS|E|ES)?|YETI\u015eKIN|PORNO)(?=$|[^\\p{L}\\p{N}])|\\+\\s*18\\b|\\b18\\s*\\+",
)

/** True when the label is "18" or contains an adult marker. */
public fun adultLabel(value: String?): Boolean {
    val label = value?.uppercase()?.replace('\u0130', 'I') ?: return false
    // A bare "18" has no plus sign, so the regex alone would miss it.
    if (label.trim() == "18") return true
    return adultMarker.containsMatchIn(label)
}

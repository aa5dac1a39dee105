@file:JvmName("LiveCategoriesKt")

package com.calroren.rsxtream.catalog

/** Key scoped by source, preferring the provider's category id over the group name. */
internal fun categoryKey(channel: LiveChannel): String {
    // Text before the first ':'. An id without ':' is used whole.
    val source = channel.id.substringBefore(':')
    // A missing group becomes "name/", so ungrouped channels of one source share a category.
    val part = channel.providerCategoryId?.let { "id/$it" } ?: "name/${searchable(channel.group.orEmpty())}"
    return "$source/$part"
}

/** Normalized text shared by category sorting and channel search. */
internal fun searchable(value: String): String = value.trim()
    .replace(whitespace, " ")
    .replace('\u0130', 'i')
    .replace('\u0131', 'i')
    .lowercase()

private val whitespace = Regex("\\s+")

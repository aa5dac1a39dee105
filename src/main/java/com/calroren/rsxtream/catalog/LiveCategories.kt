@file:JvmName("LiveCategoriesKt")

package com.calroren.rsxtream.catalog

/** Groups live channels into categories and filters them by a search term. */
class LiveCategories(private val channels: List<LiveChannel>) {

    /**
     * Keys include the source, so the same group name from two sources stays separate.
     */
    private val groups = channels.groupBy(::categoryKey)

    /**
     * Name and source come from the first channel. A blank group shows as "Kategorisiz". Ties on
     * name and source sort by key for a stable order.
     */
    val options: List<LiveCategoryOption> = groups.map { (key, entries) ->
        val first = entries.first()
        val name = first.group?.trim()?.takeIf { it.isNotEmpty() } ?: "Kategorisiz"
        LiveCategoryOption(
            key,
            name,
            first.source,
            entries.size,
        )
    }.sortedWith(compareBy({ searchable(it.name) }, { searchable(it.source) }, { it.key }))

    /** Channels of the selected category, or all channels, filtered by name or group. */
    fun list(selected: String?, query: String): List<LiveChannel> {
        // A null or unknown key falls back to all channels.
        val scope = selected?.let { groups[it] } ?: channels
        val term = searchable(query)
        return if (term.isEmpty()) scope else scope.filter {
            searchable(it.name).contains(term) || it.group?.let { g -> searchable(g).contains(term) } == true
        }
    }

    fun option(key: String?): LiveCategoryOption? = options.firstOrNull { it.key == key }
}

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

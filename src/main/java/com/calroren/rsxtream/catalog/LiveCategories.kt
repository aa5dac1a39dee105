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

/*
 * Builds the movie and series catalog from provider sources by calling the Xtream-style API
 * through the gateway and turning its JSON rows into catalog titles. load picks the XTREAM sources
 * and calls list for each source and kind. list fetches the category list alongside the stream
 * list and uses it to label titles and flag adult content, and load counts the listings that
 * failed or came back partial. episodes fetches one series on demand and builds episode streams
 * with the same stream helper.
 */
package com.calroren.rsxtream.catalog

import com.calroren.rsxtream.device.ProviderSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal class OnDemandLoader(private val provider: ProviderGateway) {
    /**
     * Sources run in batches of three, and each batch is fully awaited before the next starts, so
     * at most three times the number of kinds requests run at once. The results are added to the
     * lists one after another on this coroutine after awaitAll. incomplete counts source and kind
     * pairs that failed or were partial. For example, two sources with two kinds where one listing
     * returns null gives 1.
     */
    suspend fun load(sources: List<ProviderSource>, kinds: List<TitleKind> = TitleKind.entries): OnDemandCatalog = coroutineScope {
        val movies = mutableListOf<CatalogTitle>()
        val series = mutableListOf<CatalogTitle>()
        var incomplete = 0

        sources.filter { it.type == "XTREAM" }.sortedBy { it.priority }
            .chunked(3).forEach { batch ->
                batch.flatMap { source ->
                    kinds.map { kind -> async { kind to list(source, kind) } }
                }.awaitAll().forEach { (kind, listing) ->
                    if (listing == null || listing.incomplete) incomplete++
                    listing?.let { (if (kind == TitleKind.MOVIE) movies else series).addAll(it.items) }
                }
            }

        OnDemandCatalog(movies, series, incomplete)
    }

    suspend fun list(source: ProviderSource, kind: TitleKind): Listing? = coroutineScope {
        try {
            val movie = kind == TitleKind.MOVIE
            // The category request runs alongside the stream request and is capped at 4500 ms. A
            // timeout gives null, the same as a failed category fetch.
            val pendingCategories = async { withTimeoutOrNull(4500L) { categories(source, kind) } }
            val streams = fetch(source, if (movie) "get_vod_streams" else "get_series")
            // A response that is not an array becomes a null listing through the catch below.
            if (streams !is JsonArray) throw ProviderFailure()
            val categoryMap = pendingCategories.await()
            var incomplete = false

            val titles = streams.asSequence()
                .filterIsInstance<JsonObject>()
                .mapNotNull { row ->
                    val id = row.text(if (movie) "stream_id" else "series_id")
                        ?.takeIf(itemId::matches) ?: return@mapNotNull null
                    val name = row.label("name") ?: "İçerik $id"
                    // Merges the single category_id with any entries in category_ids, skipping
                    // entries that are not primitives.
                    val ids = listOfNotNull(row.text("category_id")) +
                        (row["category_ids"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    val inlineCategory = row.label("category_name") ?: row.label("group_title") ?: row.label("genre")
                    val known = ids.mapNotNull { categoryMap?.get(it) }
                    val labels = (known.mapNotNull(Category::name) + listOfNotNull(inlineCategory)).distinct()
                    // A title counts as adult if any one of these checks matches, including a flag
                    // on any known category.
                    val adult = adultFlag(row.text("is_adult")) ||
                        adultFlag(row.text("adult")) ||
                        adultLabel(name) ||
                        adultLabel(source.name) ||
                        labels.any { adultLabel(it) } ||
                        known.any(Category::adult)
                    // Without the category list a title with real category ids can't be checked, so it is held back.
                    if (!adult && categoryMap == null && ids.any { it.isNotBlank() && it != "0" }) {
                        incomplete = true; return@mapNotNull null
                    }
                    // The title id joins the source id, the kind and the item id, so the same item
                    // id from two sources or kinds stays separate. Series get no streams here,
                    // because episodes supplies them.
                    CatalogTitle(
                        "${source.id}:${kind.name}:$id", id, name, kind,
                        (row.text(if (movie) "stream_icon" else "cover") ?: row.text("cover_big"))?.let { provider.resolve(source.url.orEmpty(), it) },
                        row.label("plot", 1200), source, if (movie) listOf(stream(source, "movie", id, row.text("container_extension"))) else emptyList(), labels, adult
                    )
                }.distinctBy(CatalogTitle::id).take(30000).toList()

            // A listing is also marked incomplete when the provider sent rows but none survived,
            // for example when every row had a malformed id. Duplicate ids keep their first row,
            // and the list is capped at 30000.
            Listing(titles, incomplete || (streams.isNotEmpty() && titles.isEmpty()))
        } catch (_: ProviderFailure) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    suspend fun categories(source: ProviderSource, kind: TitleKind): Map<String, Category>? =
        try {
            val action = if (kind == TitleKind.MOVIE) "get_vod_categories" else "get_series_categories"
            val array = fetch(source, action) as? JsonArray ?: throw ProviderFailure()
            // Rows without category_id are dropped. If an id appears twice, toMap keeps the last
            // row.
            array.filterIsInstance<JsonObject>().mapNotNull { row ->
                val id = row.text("category_id") ?: return@mapNotNull null
                val adult = adultFlag(row.text("is_adult")) || adultFlag(row.text("adult"))
                id to Category(row.label("category_name"), adult)
            }.toMap()
        } catch (_: ProviderFailure) {
            null
        } catch (_: IllegalArgumentException) {
            null
        }

    /**
     * Failures are not caught here, so a ProviderFailure or parse error reaches the caller.
     */
    suspend fun episodes(show: CatalogTitle): List<Episode> {
        val details = fetch(show.source, "get_series_info", mapOf("series_id" to show.itemId)) as? JsonObject ?: throw ProviderFailure()
        // In the object form each key is a season number, and a non-numeric key becomes season 0.
        // In the array form every episode defaults to season 0. In both forms an episode's own
        // season field wins.
        val seasons = when (val raw = details["episodes"]) {
            is JsonObject -> raw.mapNotNull { (key, value) -> (value as? JsonArray)?.let { (key.toIntOrNull() ?: 0) to it } }
            is JsonArray -> listOf(0 to raw)
            else -> throw ProviderFailure()
        }
        // The 10000 cap applies in input order before sorting, so episodes dropped by the cap are
        // not necessarily the last seasons.
        return seasons.asSequence()
            .flatMap { (season, array) ->
                array.asSequence().filterIsInstance<JsonObject>().mapNotNull { it.episode(season, show) }
            }
            .distinctBy(Episode::id)
            .take(10000)
            .sortedWith(compareBy(Episode::season, Episode::number))
            .toList()
    }

    private fun JsonObject.episode(defaultSeason: Int, show: CatalogTitle): Episode? {
        val id = text("id")?.takeIf(itemId::matches) ?: return null
        // A negative episode number is raised to 0, and a missing or non-numeric one is also 0.
        val number = text("episode_num")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val season = text("season")?.toIntOrNull()?.coerceAtLeast(0) ?: defaultSeason
        val title = label("title") ?: "Bölüm $number"
        return Episode(id, season, number, title, listOf(stream(show.source, "series", id, text("container_extension"))))
    }

    private suspend fun fetch(source: ProviderSource, action: String, query: Map<String, String> = emptyMap()): JsonElement {
        val request = provider.xtreamApi(source, action, query)
        val response = provider.get(request)
        // A leading byte order mark is stripped so that the parser accepts the text.
        return Json.parseToJsonElement(response.text.removePrefix("\uFEFF"))
    }

    fun stream(source: ProviderSource, kind: String, id: String, extension: String?): LiveStream {
        // The extension is lowercased and must be one to eight letters or digits, or mp4 is used.
        // For example "MKV" becomes "mkv", and ".mp4" fails because of the dot. Only "m3u8"
        // selects HLS.
        val suffix = extension?.lowercase()?.takeIf(fileType::matches) ?: "mp4"
        return LiveStream(
            provider.xtreamStream(source, kind, id, suffix),
            if (suffix == "m3u8") StreamFormat.HLS else StreamFormat.AUTO
        )
    }

    private companion object {
        /**
         * Accepts only one to twenty digits, so empty, signed or non-numeric ids are rejected.
         */
        val itemId = Regex("[0-9]{1,20}")
        val fileType = Regex("[a-z0-9]{1,8}")
    }

    internal class Category(
        val name: String?,
        val adult: Boolean
    )

    internal class Listing(
        val items: List<CatalogTitle>,
        val incomplete: Boolean
    )
}

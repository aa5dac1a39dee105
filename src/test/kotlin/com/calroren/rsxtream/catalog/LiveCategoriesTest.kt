/*
 * Tests `LiveCategories` grouping and search over five channels from sources "a" and "b". A
 * channel with a provider category id is keyed as source/id/<id>. Otherwise it is keyed as
 * source/name/<group>, with the group trimmed and lowercased, so " haber  " joins "Haber" within
 * source "a". A channel with no group gets an empty name key shown as "Kategorisiz".
 */
package com.calroren.rsxtream.catalog

import org.junit.Assert.assertEquals
import org.junit.Test

class LiveCategoriesTest {
    private fun channel(id: String, name: String, group: String?, categoryId: String? = null) =
        LiveChannel(id, name, "Kaynak ${id.substringBefore(':')}", group, emptyList(), providerCategoryId = categoryId)

    private val categories = LiveCategories(
        listOf(
            channel("a:m3u:1", "TRT Haber", "Haber"),
            channel("a:m3u:2", "CNN", " haber  "),
            channel("b:m3u:1", "NTV", "Haber"),
            channel("a:xtream:3", "İz TV", "Belgesel", "7"),
            channel("a:m3u:4", "Kanal D", null),
        )
    )

    @Test
    fun groupsBySourceAndCategory() {
        val options = categories.options
        // Same group names in different sources stay separate options, and the uncategorised
        // option comes last.
        assertEquals(listOf("a/id/7", "a/name/haber", "b/name/haber", "a/name/"), options.map { it.key })
        assertEquals(listOf("Belgesel", "Haber", "Haber", "Kategorisiz"), options.map { it.name })
        // The count for "a/name/haber" is 2: "TRT Haber" and "CNN".
        assertEquals(listOf(1, 2, 1, 1), options.map { it.count })
        assertEquals("Kaynak b", categories.option("b/name/haber")?.source)
    }

    @Test
    fun searchesNameAndGroupWithinTheSelection() {
        fun names(selected: String?, query: String) = categories.list(selected, query).map { it.name }
        // A blank query lists all five channels.
        assertEquals(5, names(null, " ").size)
        assertEquals(listOf("TRT Haber", "CNN"), names("a/name/haber", ""))
        assertEquals(listOf("CNN"), names("a/name/haber", "cnn"))
        // "IZ" finds "İz TV", so matching folds case and the dotted İ.
        assertEquals(listOf("İz TV"), names(null, "IZ"))
        // The query is trimmed and also matches groups, which brings in "CNN" and "NTV".
        assertEquals(listOf("TRT Haber", "CNN", "NTV"), names(null, "  HABER "))
        // An unknown key such as "yok" filters nothing, and the run of spaces in the query still
        // matches "Kanal D".
        assertEquals(listOf("Kanal D"), names("yok", "kanal   d"))
        assertEquals(emptyList<String>(), names(null, "spor"))
    }
}

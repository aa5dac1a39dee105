/*
 * Maps a grid index to the key computed for the title at that index.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.catalog.CatalogTitle

class TitleGridKey(
    private val key: (CatalogTitle) -> Any,
    private val items: List<CatalogTitle>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

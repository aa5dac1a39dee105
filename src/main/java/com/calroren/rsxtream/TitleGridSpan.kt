/*
 * Adapts a per-title span lambda, which runs with the span scope as receiver, into a function of
 * scope and index that reads the title from items.
 */
package com.calroren.rsxtream

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.calroren.rsxtream.catalog.CatalogTitle

class TitleGridSpan(
    private val span: LazyGridItemSpanScope.(CatalogTitle) -> GridItemSpan,
    private val items: List<CatalogTitle>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}

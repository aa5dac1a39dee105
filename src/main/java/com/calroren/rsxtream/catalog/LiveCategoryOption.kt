package com.calroren.rsxtream.catalog

/**
 * Live category/group option exposed by a source.
 * [count] is the number of entries in the category.
 */
class LiveCategoryOption(val key: String, val name: String, val source: String, val count: Int)

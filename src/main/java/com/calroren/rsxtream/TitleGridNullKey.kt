package com.calroren.rsxtream

// Default per-item content type of the grid: always null.
object TitleGridNullKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }

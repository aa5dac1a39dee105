package com.calroren.rsxtream

// Default per-item content type of the grid: always null.
object TitleGridNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }

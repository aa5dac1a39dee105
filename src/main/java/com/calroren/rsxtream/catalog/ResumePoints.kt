/*
 * Saves, keeps or clears a resume position per customer and media in a ResumeStore.
 */
package com.calroren.rsxtream.catalog

class ResumePoints(private val store: ResumeStore) {
    fun position(customerId: String, mediaId: String): Long? = store.read(customerId, mediaId)

    fun record(customerId: String, mediaId: String, positionMs: Long, durationMs: Long, ended: Boolean) {
        if (!ended && durationMs <= 0) return
        // The finishing window is duration/20, clamped to 2–30 s; e.g. 600000 gives 30000, so
        // position 575000 is cleared.
        val finishing = (durationMs / 20).coerceIn(2_000, 30_000)
        val next = if (!ended && positionMs >= 3_000 && durationMs - positionMs > finishing) positionMs else null
        // Writes only when the value changes.
        if (next != position(customerId, mediaId)) store.write(customerId, mediaId, next)
    }

    fun clear(customerId: String, mediaId: String) = store.write(customerId, mediaId, null)
}

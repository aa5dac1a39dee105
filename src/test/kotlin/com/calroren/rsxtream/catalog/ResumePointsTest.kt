/*
 * Checks that ResumePoints keeps one position per customer and media item in a ResumeStore. The
 * point is cleared near the start and near the end, and writes that would not change the stored
 * value are skipped.
 */
package com.calroren.rsxtream.catalog

import org.junit.Assert.assertEquals
import org.junit.Test

class ResumePointsTest {
    private val stored = mutableMapOf<String, Long>()
    private var writes = 0
    /**
     * An in-memory store keyed by customer/media. A null position removes the key, and every write
     * is counted.
     */
    private val points = ResumePoints(object : ResumeStore {
        override fun read(customerId: String, mediaId: String) = stored["$customerId/$mediaId"]
        override fun write(customerId: String, mediaId: String, positionMs: Long?) {
            writes++
            if (positionMs == null) stored.remove("$customerId/$mediaId") else stored["$customerId/$mediaId"] = positionMs
        }
    })

    private fun record(position: Long, duration: Long, ended: Boolean = false): Long? {
        points.record("c", "m", position, duration, ended)
        return points.position("c", "m")
    }

    @Test
    fun recordsMidwayAndClearsNearTheEdges() {
        assertEquals(60_000L, record(60_000, 600_000))
        // A duration of 0 leaves the stored 60 s in place.
        assertEquals(60_000L, record(90_000, 0))
        // A position under 3 s clears the point.
        assertEquals(null, record(2_999, 600_000))
        // The finishing window is 5% of the duration, at most 30 s and at least 2 s.
        assertEquals(965_000L, record(965_000, 1_000_000))
        assertEquals(null, record(975_000, 1_000_000))
        // For 20 s, 5% is 1 s, which is raised to 2 s, so clearing starts at 18,000 ms.
        assertEquals(17_500L, record(17_500, 20_000))
        assertEquals(null, record(18_500, 20_000))
        assertEquals(100_000L, record(100_000, 600_000))
        // ended clears the point even when there is no duration.
        assertEquals(null, record(100_000, 0, ended = true))
        assertEquals(null, points.position("d", "m"))
    }

    @Test
    fun unchangedPointIsNotWrittenAgain() {
        record(60_000, 600_000)
        record(60_000, 600_000)
        record(1_000, 600_000, ended = true)
        record(2_000, 600_000)
        // The two writes are the first 60 s and the clear. The repeat and the 2 s position, which
        // is already cleared, write nothing.
        assertEquals(2, writes)
    }
}

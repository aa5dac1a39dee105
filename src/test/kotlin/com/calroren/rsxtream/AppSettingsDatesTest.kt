/*
 * Checks the top-level date helpers: daysLeft rounds a difference in seconds up to whole days, and
 * formatDate accepts only full instants.
 */
package com.calroren.rsxtream

import org.junit.Assert.assertEquals
import org.junit.Test

class AppSettingsDatesTest {
    @Test
    fun daysLeftRoundsAPartialDayUp() {
        // With 1,000,000 as the second argument, differences of -5 s and 0 s give 0, 1 s and
        // 86,400 s give 1, and 86,401 s gives 2.
        assertEquals(listOf(0L, 0L, 1L, 1L, 2L), listOf(-5L, 0L, 1L, 86_400L, 86_401L).map { daysLeft(1_000_000 + it, 1_000_000) })
    }

    @Test
    fun formatDateReadsInstantsOnly() {
        assertEquals("02.01.2030", formatDate("2030-01-02T12:00:00Z"))
        assertEquals(listOf(null, null), listOf("2030-01-02", null).map(::formatDate))
    }
}

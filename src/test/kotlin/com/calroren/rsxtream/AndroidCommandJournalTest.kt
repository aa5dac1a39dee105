/*
 * Checks that AndroidCommandJournal keeps only usable runs. A run whose time string has passed or
 * cannot be parsed reads back as null once more runs are written. Two runs an hour ahead keep
 * their execution ids.
 */
package com.calroren.rsxtream

import com.calroren.rsxtream.device.CommandRun
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidCommandJournalTest {
    @Test
    fun writingDropsExpiredAndUnreadableRuns() {
        val journal = AndroidCommandJournal(RuntimeEnvironment.getApplication())
        val later = Instant.now().plusSeconds(3_600).toString()
        journal.write("expired", CommandRun("e1", Instant.now().minusSeconds(1).toString()))
        journal.write("unreadable", CommandRun("e2", "not a time"))
        journal.write("live", CommandRun("e3", later))
        journal.write("next", CommandRun("e4", later))
        assertNull(journal.read("expired"))
        assertNull(journal.read("unreadable"))
        assertEquals(listOf("e3", "e4"), listOf(journal.read("live")?.executionId, journal.read("next")?.executionId))
    }
}

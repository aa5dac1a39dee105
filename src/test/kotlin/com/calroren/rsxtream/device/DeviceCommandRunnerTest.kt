/*
 * Tests DeviceCommandRunner.drain with FakePanel and an in-memory CommandJournal. Commands are
 * listed, acknowledged, run, reported and then removed from the journal. The cases cover when the
 * journal is written, resuming commands the panel already shows as RUNNING, and which ack failures
 * skip a command and which end the drain.
 */
package com.calroren.rsxtream.device

import com.calroren.rsxtream.device.FakePanel.Companion.ok
import com.calroren.rsxtream.device.FakePanel.Companion.status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import org.junit.Test

class DeviceCommandRunnerTest {
    private val journal = object : CommandJournal {
        val runs = mutableMapOf<String, CommandRun>()
        override fun read(id: String) = runs[id]
        override fun write(id: String, run: CommandRun) { runs[id] = run }
        override fun remove(id: String) { runs.remove(id) }
    }
    /**
     * Each completion callback adds an id:status entry.
     */
    private val completed = mutableListOf<String>()

    /**
     * Builds a command with a far-off expiry. executionId is added only when it is given.
     */
    private fun command(id: String, state: String = "QUEUED", executionId: String? = null) =
        """{"id":"$id","type":"REFRESH_ALL","state":"$state","expiresAt":"2099-01-01T00:00:00Z"${executionId?.let { ",\"executionId\":\"$it\"" } ?: ""}}"""

    /**
     * commands lists the given items, and every result post is answered with SUCCEEDED. All other
     * calls go to ack.
     */
    private fun panel(vararg commands: String, ack: (FakePanel.Call) -> HttpResponse = { ok() }) = FakePanel {
        when {
            it.path == "commands" -> ok("""{"items":[${commands.joinToString(",")}]}""")
            it.path.endsWith("/result") -> ok("""{"state":"SUCCEEDED"}""")
            else -> ack(it)
        }
    }

    /**
     * Runs one drain with a fresh session and records completions. Every new run gets the
     * execution id e1, and by default execute returns an empty CommandOutcome.
     */
    private fun FakePanel.drain(execute: suspend (DeviceCommand) -> CommandOutcome = { CommandOutcome() }) = runBlocking {
        DeviceCommandRunner(client(Session("dev", "a1", "r1", FakePanel.NOW + 600, true)), journal, { c, o -> completed += "${c.id}:${o.status}" }) { "e1" }.drain(execute)
    }

    /**
     * Formats each result post as id:executionId:status:errorCode, taking the id from
     * commands/<id>/result.
     */
    private val FakePanel.results get() = calls.filter { it.path.endsWith("/result") }.map {
        "${it.path.split('/')[1]}:${it.field("executionId")!!.content}:${it.field("status")!!.content}:${it.field("errorCode")?.content}"
    }

    @Test
    fun queuedCommandIsJournaledBeforeItStartsThenReportedAndForgotten() {
        var journaledAtStart: String? = null
        val panel = panel(command("c1")) {
            // The first ack, with phase RECEIVED, gets DELIVERED. The next ack is told to execute,
            // and the journal is read at that moment.
            if (it.field("phase")!!.content == "RECEIVED") ok("""{"state":"DELIVERED"}""")
            else ok("""{"state":"RUNNING","shouldExecute":true}""").also { _ -> journaledAtStart = journal.runs["c1"]?.executionId }
        }
        panel.drain()
        assertEquals("e1", journaledAtStart)
        assertEquals(listOf("c1:e1:SUCCEEDED:null"), panel.results)
        assertEquals(listOf("c1:SUCCEEDED"), completed)
        // After the result is reported, the journal entry is removed.
        assertEquals(emptyMap<String, CommandRun>(), journal.runs)
    }

    @Test
    fun runningCommandResumesOnlyItsOwnJournaledRun() {
        journal.runs["c1"] = CommandRun("e1", "2099-01-01T00:00:00Z", CommandOutcome())
        journal.runs["c2"] = CommandRun("e2", "2099-01-01T00:00:00Z")
        journal.runs["c3"] = CommandRun("e3", "2099-01-01T00:00:00Z")
        val panel = panel(command("c1", "RUNNING", "e1"), command("c2", "RUNNING", "e2"), command("c3", "RUNNING", "other"))
        // No command here may run again, so execute fails the test if it is called.
        panel.drain { fail("A running command is not executed again"); CommandOutcome() }
        // c1 reports its journaled outcome, and c2 has no outcome so it reports FAILED INTERNAL.
        // c3's executionId differs from its journal entry, so nothing is sent for it.
        assertEquals(listOf("c1:e1:SUCCEEDED:null", "c2:e2:FAILED:INTERNAL"), panel.results)
        // Only c3's entry stays.
        assertEquals(setOf("c3"), journal.runs.keys)
    }

    @Test
    fun notFoundOrConflictDropsTheCommandButOtherFailuresEndTheDrain() {
        journal.runs["c1"] = CommandRun("old", "2099-01-01T00:00:00Z")
        journal.runs["c2"] = CommandRun("old", "2099-01-01T00:00:00Z")
        val ack = { call: FakePanel.Call ->
            when {
                call.path.startsWith("commands/c1") -> status(404)
                call.path.startsWith("commands/c2") -> status(409)
                call.field("phase")!!.content == "RECEIVED" -> ok("""{"state":"DELIVERED"}""")
                else -> ok("""{"state":"RUNNING","shouldExecute":true}""")
            }
        }
        val panel = panel(command("c1"), command("c2"), command("c3"), ack = ack)
        panel.drain()
        // The 404 and 409 drop the stale entries for c1 and c2 without sending a result. c3 still
        // runs, with the new id e1.
        assertEquals(emptySet<String>(), journal.runs.keys)
        assertEquals(listOf("c3:e1:SUCCEEDED:null"), panel.results)

        val failing = panel(command("c1"), command("c3")) { status(500) }
        // A 500 on the first ack throws out of drain, carrying its status.
        assertEquals(500, assertThrows(ApiFailure::class.java) { failing.drain() }.status)
        // Nothing follows the failed ack, so c3 is never acknowledged.
        assertEquals(listOf("commands", "commands/c1/ack"), failing.calls.map { it.path })
    }
}

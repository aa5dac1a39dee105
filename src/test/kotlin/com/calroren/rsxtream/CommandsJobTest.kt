package com.calroren.rsxtream

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.calroren.rsxtream.stubs.StandIns
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** Panel commands sent while the app is open: the realtime signal wakes it, each is acknowledged, run and reported. */
class CommandsJobTest : AppTest() {
    /**
     * Waits up to 30 seconds for exactly count results, then returns every command the panel
     * holds, in the panel's order.
     */
    private fun results(count: Int): List<JsonObject> {
        compose.waitUntil(30_000) { StandIns.commands().count { it["result"] !is JsonNull } == count }
        return StandIns.commands()
    }

    /**
     * Matches the whole text, not a substring as waitForText does.
     */
    private fun waitForNoText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * A missing error code prints as "null" through contentOrNull, so a success reads
     * "SUCCEEDED/null".
     */
    private val JsonObject.outcome get() = this["result"]!!.jsonObject.let { "${it["status"]!!.jsonPrimitive.content}/${it["errorCode"]!!.jsonPrimitive.contentOrNull}" }

    @Test
    fun everyCommandTypeIsAcknowledgedRunAndReported() {
        activate()
        val types = listOf(
            "REFRESH_ALL", "REFRESH_VOD", "REFRESH_SERIES", "REFRESH_CHANNELS", "RELOAD_CONFIG",
            "REFRESH_EPG", "TEST_CONNECTION", "CLEAR_CACHE", "REQUEST_DIAGNOSTICS", "REBOOT",
        )
        // Queued in list order; the expected list below relies on the panel keeping that order.
        types.forEach { StandIns.queueCommand(it) }
        StandIns.queueCommand("SHOW_MESSAGE", "Duyuru", "Yarın bakım var.")
        // A message whose body is only a space must fail with INVALID_CONTENT.
        StandIns.queueCommand("SHOW_MESSAGE", "Boş", " ")
        val outcomes = results(types.size + 2).map { it["type"]!!.jsonPrimitive.content to it.outcome }
        // Every listed type but the last succeeds. REBOOT, the last, reports FAILED/NOT_SUPPORTED,
        // and the two messages follow it.
        val expected = types.map { it to "SUCCEEDED/null" }.dropLast(1) + listOf(
            "REBOOT" to "FAILED/NOT_SUPPORTED", "SHOW_MESSAGE" to "SUCCEEDED/null", "SHOW_MESSAGE" to "FAILED/INVALID_CONTENT",
        )
        assertEquals(expected, outcomes)
        for (command in StandIns.commands()) {
            // Every command, failed ones included, is acknowledged first as RECEIVED and then as
            // STARTED.
            assertEquals(listOf("RECEIVED", "STARTED"), command["acks"]!!.jsonArray.map { it.jsonObject["phase"]!!.jsonPrimitive.content })
        }
        // Refreshes and diagnostics report their counts: the whole library, nothing changed by a reload.
        val counts = StandIns.commands().associate { it["type"]!!.jsonPrimitive.content to it["result"]!!.jsonObject["counts"] }
        val all = counts["REFRESH_ALL"]!!.jsonObject
        assertNotEquals("0", all["current"]!!.jsonPrimitive.content)
        assertEquals(all["current"], counts["REQUEST_DIAGNOSTICS"]!!.jsonObject["current"])
        assertEquals(listOf("0", "0", "0"), listOf("added", "removed", "changed").map { all[it]!!.jsonPrimitive.content })
        // The other refreshes and the reload need only report a counts object, not JSON null.
        listOf("REFRESH_VOD", "REFRESH_SERIES", "REFRESH_CHANNELS", "RELOAD_CONFIG").forEach { assertNotEquals(JsonNull, counts[it]) }
        // The message shows in a dialog until it is confirmed.
        waitForText("Yarın bakım var.")
        compose.onNodeWithText("Tamam").performClick()
        waitForNoText("Yarın bakım var.")
    }

    @Test
    fun stopPlaybackEndsTheChannelAndRevokeSessionAsksForTheCode() {
        activate()
        waitForText("RS Ulusal HD")
        // Opening the channel shows its guide, which STOP_PLAYBACK must close.
        compose.onNodeWithText("RS Ulusal HD").performClick()
        waitForText("Yayın rehberi")
        // The device's next check is a day away: only the realtime signal brings the command in.
        StandIns.queueCommand("STOP_PLAYBACK")
        waitForNoText("Yayın rehberi")
        // Playback has ended once the guide is gone and the library's "Canlı TV" shows again.
        waitForText("Canlı TV")
        // A revoked session shows the notice of a refused device; its button leads to the code entry.
        StandIns.queueCommand("REVOKE_SESSION")
        waitForText("Cihaz yetkisi doğrulanamadı")
        compose.onNodeWithText("Yeniden etkinleştir", substring = true).performClick()
        waitForText("Aktivasyon kodu")
        // Both commands report SUCCEEDED, REVOKE_SESSION included, even though it ends the
        // device's session.
        assertEquals(listOf("SUCCEEDED", "SUCCEEDED"), results(2).map { it["result"]!!.jsonObject["status"]!!.jsonPrimitive.content })
        // Summed over all devices, the panel holds no session afterwards.
        assertEquals(0, StandIns.state()["devices"]!!.jsonArray.sumOf { it.jsonObject["sessions"]!!.jsonPrimitive.content.toInt() })
    }
}

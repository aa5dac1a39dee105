package com.calroren.rsxtream

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.calroren.rsxtream.stubs.StandIns
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.intOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The panel check and library, outages and the lease, error reports. */
class SyncJobsTest : AppTest() {

    private fun heartbeat(revision: Int) = compose.waitUntil(30_000) {
        StandIns.heartbeats().any { it["appliedRevision"]!!.jsonPrimitive.intOrNull == revision }
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private val grant get() = runBlocking { model.catalogStore.grant() }

    @Test
    fun panelCheckLoadsAndSavesTheLibraryAndAChangedRevisionReloadsIt() {
        activate()
        listOf("RS Ulusal HD", "RS Manuel Kanal", "RS Belgesel HD").forEach(::waitForText)
        // The heartbeat reports revision 1 once its verified grant and library are saved.
        heartbeat(1)
        val scope = grant!!.scope
        assertEquals(1, scope.revision)
        val library = runBlocking { model.catalogStore.read(scope) }!!
        val channels = library.live!!.channels.map { it.name }
        // Xtream and M3U channels with the panel's rules: a manual channel, renamed ones, one hidden.
        assertTrue(channels.containsAll(listOf("RS Manuel Kanal", "RS Ulusal HD", "RS Spor", "RS Belgesel HD", "RS Müzik")))
        assertFalse("RS Eski Kanal" in channels)
        assertTrue(library.onDemand!!.movies.any { it.name == "Uzak Yol" } && library.onDemand!!.series.any { it.name == "Kıyı Kasabası" })
        compose.onNodeWithText("Filmler").performClick()
        waitForText("Uzak Yol")
        compose.onNodeWithText("Diziler").performClick()
        waitForText("Kıyı Kasabası")
        // A new panel revision, noticed at the next check (woken by the panel), loads and saves again.
        StandIns.bumpRevision()
        StandIns.queueMessage("Yeni", "Revizyon")
        heartbeat(2)
        assertEquals(2, grant!!.scope.revision)
        waitForText("Kıyı Kasabası")
    }

    @Test
    fun outageKeepsTheStoredLibraryOfflineUntilTheLeaseEndsAndRejectionsWipeIt() {
        activate()
        heartbeat(1)
        // A day later the app asks the panel again: down or failing, the stored grant and library are shown offline.
        for (mode in listOf("down", "5xx")) {
            StandIns.panel(mode)
            restart(Duration.ofDays(1).plusSeconds(1))
            waitForText("Çevrimdışı · kayıtlı kitaplık")
            waitForText("RS Manuel Kanal")
        }
        // The lease (three days) has ended.
        restart(Duration.ofDays(1).plusSeconds(1))
        waitForText("Çevrimdışı yetki süresi doldu")
        assertFalse(shown("RS Manuel Kanal"))
        // Rejections and maintenance show their notices and wipe the grant; "Yeniden ..." asks the panel at once
        // (the wait it counts down is 15 minutes), which brings the library back.
        for ((mode, notice) in listOf("401" to "Cihaz yetkisi doğrulanamadı", "maintenance" to "Bakım çalışması", "403" to "Abonelik erişimi kapalı")) {
            assertNotNull(grant)
            StandIns.panel(mode, "config")
            restart(Duration.ofDays(1).plusSeconds(1))
            waitForText(notice)
            assertNull(grant)
            StandIns.panel("ok")
            compose.onNodeWithText("Yeniden", substring = true).performClick()
            waitForText("RS Manuel Kanal")
            assertFalse(shown("Çevrimdışı"))
        }
    }

    @Test
    fun playbackAndSyncFailuresReachThePanelAtTheNextSync() {
        activate()
        heartbeat(1)
        compose.onNode(hasSetTextAction()).performTextInput("Yedek")
        waitForText("RS Haber Yedek")
        compose.onNodeWithText("RS Haber Yedek").performClick()
        waitForText("Yayın açılamadı")
        // The next check finds the channel rules failing, so the downloaded library is invalid.
        StandIns.panel("5xx", "channels")
        StandIns.queueMessage("Yeni", "Senkron")
        compose.waitUntil(30_000) { StandIns.errorReports().size == 2 }
        assertEquals(
            listOf("PLAYBACK/INTERNAL", "SYNC/INVALID_CONTENT"),
            StandIns.errorReports().map { "${it["category"]!!.jsonPrimitive.content}/${it["code"]!!.jsonPrimitive.content}" },
        )
    }
}

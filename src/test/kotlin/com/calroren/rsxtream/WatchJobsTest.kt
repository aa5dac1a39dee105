/*
 * Uses the watching screens as a user on an activated device would: live channels with category
 * picker, guide, search and stream fallback; films with a resume point and series episodes; the
 * player's volume, track, fullscreen and seek controls; a track picker fed by hand; and favorites
 * kept under the customer's id. Audio goes through `PacedAudioTrack`, so the media player only
 * moves forward as the main looper's clock does. `play` advances that looper and Compose's main
 * clock together in 50 ms steps. `player()` finds the `PlayerView` in the window's view tree so
 * tests can read the player's position, volume, track settings and media URI directly.
 */
package com.calroren.rsxtream

import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.C
import androidx.media3.common.FlagSet
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.calroren.rsxtream.stubs.StandIns
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Live TV, films and series, the player's controls and favorites, as a user on an activated device. On a 540dp-high
 * screen Robolectric never lays out a dialog holding a text field (the category picker), hence 720dp.
 */
@Config(qualifiers = "w1280dp-h720dp-land", shadows = [WatchJobsTest.PacedAudioTrack::class])
class WatchJobsTest : AppTest() {
    /** Robolectric's AudioTrack plays each frame the moment it is written; this one plays in step with the looper's clock. */
    @Implements(AudioTrack::class)
    class PacedAudioTrack : ShadowAudioTrack() {
        /**
         * The shadowed `AudioTrack`, read for its sample rate, buffer size and frame size.
         */
        @RealObject private lateinit var track: AudioTrack
        /**
         * Paced head position in frames, saved when the clock last started, paused or was flushed.
         */
        private var base = 0L
        /**
         * Uptime in ms at which the clock last started; null while paused or never started, which
         * freezes the head at `base`.
         */
        private var since: Long? = null

        /**
         * The head is the smaller of the frames Robolectric has taken and the clock's estimate,
         * `base` plus the elapsed ms times the sample rate over 1000. For example, with `base` 0,
         * 48000 Hz and 250 ms since start the estimate is 12000 frames, unless fewer have been
         * written.
         */
        @Implementation override fun getPlaybackHeadPosition(): Int = minOf(
            super.getPlaybackHeadPosition().toLong(),
            base + (since?.let { (SystemClock.uptimeMillis() - it) * track.sampleRate / 1000 } ?: 0),
        ).toInt()

        @Implementation override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
            // Frames written but not yet played are the super position minus the paced one; `room`
            // is what the buffer still has free. With a 4096-frame buffer, 5000 frames taken and
            // 2000 played, `room` is 1096 frames, so a write accepts at most 1096 frames' worth of
            // bytes and the player has to wait for the clock.
            val room = track.bufferSizeInFrames - super.getPlaybackHeadPosition() + getPlaybackHeadPosition()
            return super.native_write_native_bytes(buffer, position, minOf(size, room * track.format.frameSizeInBytes), format, blocking)
        }

        @Implementation protected fun native_start() {
            // Freezes the current paced position into `base` and restarts the clock from now.
            base = getPlaybackHeadPosition().toLong()
            since = SystemClock.uptimeMillis()
        }

        @Implementation protected fun native_pause() {
            // Keeps the position reached in `base` and stops the clock.
            base = getPlaybackHeadPosition().toLong()
            since = null
        }

        /**
         * After the super flush, the head starts again from 0. The clock restarts from now only if
         * it was running, so a paused track stays paused.
         */
        @Implementation override fun flush() {
            super.flush()
            base = 0
            since = since?.let { SystemClock.uptimeMillis() }
        }
    }

    /** Clicks [text] once it shows (the library loads live channels first, then films and series). */
    private fun click(text: String) {
        // Waiting first avoids failing on a node the library has not loaded yet.
        waitForText(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun tap(description: String) {
        // Like `click`, but it waits for and clicks a node by its content description.
        compose.waitUntil { described(description) }
        compose.onNodeWithContentDescription(description).performClick()
    }

    private fun described(description: String) = compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Substring match, so a label such as "2:00 / 4:00" also counts when it is part of a longer
     * text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Runs the device's clock (the player's and Compose's) in small steps until [done]. */
    private fun play(done: () -> Boolean) = compose.waitUntil(20_000) {
        // `waitUntil` gives up after 20_000 ms. Each step runs the looper tasks due within 50 ms
        // and moves Compose's clock by the same 50 ms, so playback and the UI that shows it stay
        // in step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.mainClock.advanceTimeBy(50)
        done()
    }

    private fun playUntil(text: String) = play { shown(text) }

    /**
     * The search is depth-first and takes the first `PlayerView` it finds. The `!!` fails the test
     * if there is no such view or no player is attached to it.
     */
    private fun player(): Player = compose.runOnIdle {
        fun find(view: View): PlayerView? =
            view as? PlayerView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        find(compose.activity.window.decorView)!!.player!!
    }

    /**
     * With no current item this returns the string "null", so the `endsWith` and `contains` checks
     * fail.
     */
    private fun uri() = player().currentMediaItem?.localConfiguration?.uri.toString()

    private fun chooseCategory(chip: String, option: String) {
        waitForText(chip)
        // The chip's text can also appear inside the open dialog. Each side is therefore told
        // apart by whether it has a dialog ancestor: the chip must not have one, the option must.
        compose.onNode(hasText(chip) and hasClickAction() and !hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText(option) and hasAnyAncestor(isDialog())).performClick()
    }

    /**
     * Only counts texts shown inside a dialog, such as the full guide's programmes.
     */
    private fun inDialog(text: String) = compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()

    /**
     * Used by `playerControls` to reach a playing film from the home screen.
     */
    private fun openFilm(name: String) {
        click("Filmler")
        click(name)
        click("Filmi izle")
        playUntil("Oynatılıyor")
    }

    @Test
    fun liveTv() {
        activate()
        // Filtering to "Belgesel" must hide channels of other categories, such as "RS Spor".
        chooseCategory("All categories", "Belgesel")
        assertFalse(shown("RS Spor"))
        click("RS Belgesel HD")
        // The M3U channel's guide comes from the playlist's XMLTV; the full guide lists its programmes.
        waitForText("Şu anda")
        waitForText("Sırada")
        click("Rehber")
        listOf("Vahşi Doğa", "Okyanusun Derinlikleri", "Tarih Yolculuğu").forEach { assertTrue(it, inDialog(it)) }
        // While the guide dialog is open, several nodes read "Rehber"; the last of them is the one
        // clicked.
        compose.onAllNodesWithText("Rehber").onLast().performClick()
        // A query that matches no channel name or group shows "Kanal bulunamadı".
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        waitForText("Kanal bulunamadı")
        // The query is cleared and the category reset so that "RS Ulusal 2" is listed again.
        compose.onNode(hasSetTextAction()).performTextClearance()
        chooseCategory("Belgesel", "All categories")
        click("RS Ulusal 2")
        // Channel 102's HLS stream fails; its .ts stream plays instead.
        playUntil("Oynatılıyor")
        assertTrue(uri().endsWith("/102.ts"))
        // Xtream's short EPG: two programmes alternate, so they are now and next.
        waitForText("Çocuk Kuşağı")
        waitForText("Yarışma")
    }

    @Test
    fun filmsAndSeries() {
        activate()
        click("Filmler")
        listOf("Uzak Yol", "Gece Operasyonu", "Kayıp Bavul").forEach(::waitForText)
        assertFalse(shown("Yasak Oda"))
        click("Uzak Yol")
        waitForText("Bir kamyon şoförünün")
        click("Filmi izle")
        playUntil("Oynatılıyor")
        // Playing on to 5 s lets the film store a resume point.
        play { player().currentPosition >= 5_000 }
        tap("Geri")
        waitForText("Devam et · ")
        // Reads the whole label, because only its prefix was waited for.
        val resume = compose.onNode(hasText("Devam et · ", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        // Accepts 0:05 through 0:59; for example "Devam et · 0:07" matches, while "Devam et ·
        // 0:04" and "Devam et · 1:00" do not.
        assertTrue(resume, Regex("Devam et · 0:(0[5-9]|[1-5]\\d)").matches(resume))
        click("Başa dön")
        playUntil("Oynatılıyor")
        // "Başa dön" starts again near zero rather than at the stored point.
        assertTrue(player().currentPosition < 3_000)
        tap("Geri")
        waitForText("Filmi izle")
        tap("Geri")
        click("Diziler")
        click("Kıyı Kasabası")
        listOf("Sezon 1 · Bölüm 1 · Dönüş", "Sezon 1 · Bölüm 2 · Eski Defterler").forEach(::waitForText)
        click("Sezon 2 · Bölüm 1 · Fırtına")
        playUntil("Oynatılıyor")
        assertTrue(shown("Kıyı Kasabası"))
        // The episode's stream URL is checked for its series path only; the extension is left
        // open.
        assertTrue(uri().contains("/series/demo/demo123/70021."))
    }

    @Test
    fun playerControls() {
        activate()
        openFilm("Kayıp Bavul")
        tap("Duraklat")
        playUntil("Duraklatıldı")
        tap("Oynat")
        playUntil("Oynatılıyor")

        tap("Ses düzeyi")
        // Volume starts at %100 and the −10 and +10 buttons move it in steps of 10.
        waitForText("%100")
        click("−10")
        waitForText("%90")
        click("Sessiz")
        waitForText("%0")
        // Muting sets the player's volume to 0, and "Sesi Aç" brings back the %90 it had before.
        assertEquals(0f, player().volume)
        click("Sesi Aç")
        waitForText("%90")
        click("+10")
        waitForText("%100")
        // The seek bar also offers `SetProgress`, so the volume slider is the one with a dialog
        // ancestor. A progress of 50 shows %50 and sets the player volume to 0.5.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnyAncestor(isDialog()))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(50f) }
        waitForText("%50")
        assertEquals(.5f, player().volume)
        click("Kapat")

        tap("Ses ve altyazı")
        waitForText("Parçalar")
        // In the "Parçalar" dialog, "Kapalı" disables the audio track type and "Otomatik" enables
        // it again; after "Altyazı" is picked, "Kapalı" disables text tracks.
        click("Kapalı")
        compose.waitUntil { C.TRACK_TYPE_AUDIO in player().trackSelectionParameters.disabledTrackTypes }
        click("Otomatik")
        compose.waitUntil { C.TRACK_TYPE_AUDIO !in player().trackSelectionParameters.disabledTrackTypes }
        click("Altyazı")
        click("Kapalı")
        compose.waitUntil { C.TRACK_TYPE_TEXT in player().trackSelectionParameters.disabledTrackTypes }
        click("Tamam")

        tap("Tam ekran")
        // Fullscreen hides the back button until "Tam ekrandan çık" is tapped.
        assertFalse(described("Geri"))
        tap("Tam ekrandan çık")
        compose.waitUntil { described("Geri") }

        // With the volume dialog closed, the seek bar is the only `SetProgress` node. Its progress
        // is in ms, so 120_000 shows "2:00 / 4:00" for this film.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(120_000f) }
        playUntil("2:00 / 4:00")

        // Channel 302 fails on every URL: the player says so and the next panel check reports it.
        tap("Geri")
        tap("Geri")
        click("Canlı")
        click("RS Haber Yedek")
        playUntil("Yayın açılamadı")
        // Asks the panel again at once, and that check carries the playback error report.
        model.retry()
        compose.waitUntil(20_000) { StandIns.errorReports().any { it["category"]?.jsonPrimitive?.content == "PLAYBACK" } }
    }

    @Test
    fun trackPickerMarksOnlyTheChosenTrackOfAGroup() {
        // A session built directly on a new `ExoPlayer`, with no callback, outside the app's
        // screens.
        val session = PlaybackSession(ExoPlayer.Builder(compose.activity).build(), compose.activity) {}
        fun audio(language: String) = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage(language).build()
        // Two handled, unselected AAC tracks, "en" and "tr"; the override below picks index 1, the
        // "tr" track.
        val group = Tracks.Group(TrackGroup(audio("en"), audio("tr")), false, intArrayOf(C.FORMAT_HANDLED, C.FORMAT_HANDLED), booleanArrayOf(false, false))
        compose.runOnUiThread {
            session.onTracksChanged(Tracks(listOf(group)))
            session.chooseTrack(C.TRACK_TYPE_AUDIO, TrackSelectionOverride(group.mediaTrackGroup, 1))
            // All three session calls run on the UI thread before `TrackPicker` becomes the
            // content, so the picker sees the chosen override when it first composes.
            session.onEvents(session.player, Player.Events(FlagSet.Builder().build()))
            compose.activity.setContent { TrackPicker(session) {} }
        }
        waitForText("Parçalar")
        // Only the chosen track is marked; the other language in the same group shows as not
        // selected.
        compose.onNode(hasText("Türkçe", substring = true) and isSelected()).assertExists()
        compose.onNode(hasText("İngilizce", substring = true) and isNotSelected()).assertExists()
        // Releases the player that was built for this test.
        session.player.release()
    }

    @Test
    fun favorites() {
        activate()
        click("RS Spor")
        tap("Favorilere ekle")
        // The same button switches its description once the channel is a favorite.
        compose.waitUntil { described("Favorilerden çıkar") }
        tap("Geri")
        click("Filmler")
        waitForText("Kayıp Bavul")
        // The film's own button is the "Favorilere ekle" node under the node showing "Kayıp
        // Bavul".
        compose.onNode(hasContentDescription("Favorilere ekle") and hasAnyAncestor(hasText("Kayıp Bavul"))).performClick()
        click("Favoriler")
        waitForText("RS Spor")
        assertTrue(shown("Kayıp Bavul"))
        // Items that were never added stay out of the "Favoriler" list.
        listOf("RS Haber", "Uzak Yol").forEach { assertFalse(it, shown(it)) }
        // Kept under the customer's id.
        val connected = model.screen.value as ActivationScreen.Connected
        val library = connected.library!!
        // Favorites are stored as channel and movie ids, not names, under `customerId`.
        assertEquals(
            setOf(library.live!!.channels.first { it.name == "RS Spor" }.id, library.onDemand!!.movies.first { it.name == "Kayıp Bavul" }.id),
            model.favorites(connected.customerId),
        )
        compose.onNode(hasContentDescription("Favorilerden çıkar") and hasAnyAncestor(hasText("Kayıp Bavul"))).performClick()
        // Removing a favorite from the list hides the item without leaving the screen.
        compose.waitUntil { !shown("Kayıp Bavul") }
    }
}

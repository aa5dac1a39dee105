/*
 * Runs PlaybackSession on a real ExoPlayer with streams whose files do not exist, so each load
 * fails quickly. The session listens to the player and passes errors through its callback into
 * reported. The tests check which stream the player ends on, how many errors reach the callback,
 * and the value of failed. Each test releases the player afterwards.
 */
package com.calroren.rsxtream

import android.os.Looper
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.calroren.rsxtream.catalog.LiveStream
import com.calroren.rsxtream.catalog.StreamFormat
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackSessionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val reported = mutableListOf<PlaybackException>()
    private val player = ExoPlayer.Builder(context).build()
    /**
     * Registering the session as the player's listener is what routes player errors to its
     * onPlayerError.
     */
    private val session = PlaybackSession(player, context) { reported += it }.also(player::addListener)
    // Files that do not exist fail at once, through the real player.
    private val streams = listOf(LiveStream("file:///missing/a.m3u8", StreamFormat.HLS), LiveStream("file:///missing/b.ts", StreamFormat.AUTO))

    /**
     * The current item's URI as text, or "null" when there is none.
     */
    private fun uri() = player.currentMediaItem?.localConfiguration?.uri.toString()

    @After
    fun release() = player.release()

    @Test
    fun aFailedStreamFallsBackToTheNextAndOnlyTheLastIsReported() {
        session.open(streams)
        // The HLS format gives the first item the M3U8 mime type.
        assertEquals(MimeTypes.APPLICATION_M3U8, player.currentMediaItem?.localConfiguration?.mimeType)
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to ten seconds of wall time until the session reports failure.
        while (!session.failed && System.currentTimeMillis() < end) {
            // The player's clock moves only as the main looper is advanced.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertEquals("file:///missing/b.ts", uri())
        // Both streams failed, yet only one error reached the callback.
        assertEquals(1, reported.size)
    }

    @Test
    fun errorsInTheBackgroundAreDropped() {
        session.open(streams)
        // In the background, a player error neither moves to the next stream, nor sets failed, nor
        // reaches the callback.
        session.foreground(false)
        session.onPlayerError(PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND))
        assertEquals("file:///missing/a.m3u8", uri())
        assertFalse(session.failed)
        assertEquals(0, reported.size)
    }

    @Test
    fun anItemStoredWithoutAutoPlayRestartsAtItsStartPosition() {
        session.open(streams, 0L)
        // The second open replaces the item with the last stream at 5,000 ms without playing, and
        // restart reloads it from that position.
        session.open(streams.takeLast(1), 5_000L, autoPlay = false)
        session.restart()
        assertEquals("file:///missing/b.ts", uri())
        assertEquals(5_000L, player.currentPosition)
    }
}

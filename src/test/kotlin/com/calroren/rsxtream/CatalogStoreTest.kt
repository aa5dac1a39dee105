/*
 * Stores a MediaLibrary through CatalogStore and reads it back for the same CatalogScope. It also
 * checks that the Room DAO underneath overwrites a chunk saved twice under the same key. The
 * library spans several pages. read hands its first page to a callback and then returns the whole
 * library. A scope with another revision finds nothing.
 */
package com.calroren.rsxtream

import androidx.room.Room
import com.calroren.rsxtream.catalog.CatalogTitle
import com.calroren.rsxtream.catalog.LiveCatalog
import com.calroren.rsxtream.catalog.LiveChannel
import com.calroren.rsxtream.catalog.LiveStream
import com.calroren.rsxtream.catalog.MediaLibrary
import com.calroren.rsxtream.catalog.OnDemandCatalog
import com.calroren.rsxtream.catalog.StreamFormat
import com.calroren.rsxtream.catalog.TitleKind
import com.calroren.rsxtream.device.ProviderSource
import com.calroren.rsxtream.stubs.AndroidKeyStoreProvider
import java.security.Security
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogStoreTest {
    @Test
    fun libraryRoundTripsAcrossPagesWithinItsScope() = runBlocking {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        val store = CatalogStore(RuntimeEnvironment.getApplication())
        // The third field is the revision, the one field the final lookup changes.
        val scope = CatalogScope("dev", "cust", 3)
        val source = ProviderSource("s1", "xtream", "Kaynak", 1)
        // 130 channels and 65 movies, both more than one 64-item page.
        val live = List(130) { LiveChannel("s1:xtream:$it", "Kanal $it", "Kaynak", "Haber", listOf(LiveStream("http://127.0.0.1/$it.ts", StreamFormat.AUTO))) }
        val movies = List(65) { CatalogTitle("s1:movie:$it", "$it", "Film $it", TitleKind.MOVIE, null, null, source) }
        val series = List(3) { CatalogTitle("s1:series:$it", "$it", "Dizi $it", TitleKind.SERIES, null, null, source) }
        store.replace(scope, MediaLibrary(LiveCatalog(live, 0), OnDemandCatalog(movies, series, 0)))

        var firstPage = 0
        // The callback sees the first page before the full library returns; it holds 64 of the 130
        // channels.
        val restored = store.read(scope) { firstPage = it.channels.size }!!
        assertEquals(64, firstPage)
        // Comparing JSON encodings checks every field and the order of the items.
        assertEquals(Json.encodeToString(live), Json.encodeToString(restored.live!!.channels))
        assertEquals(Json.encodeToString(movies), Json.encodeToString(restored.onDemand!!.movies))
        assertEquals(Json.encodeToString(series), Json.encodeToString(restored.onDemand.series))
        // Revision 4 returns null, so data stored under revision 3 is not served for another
        // revision.
        assertNull(store.read(scope.copy(revision = 4)))
    }

    @Test
    fun aChunkSavedAgainReplacesTheStoredOne() = runBlocking {
        // A separate in-memory database tests the DAO on its own.
        val dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), CatalogDatabase::class.java).build().catalog()
        dao.insertChunk(CatalogChunk("dev", "cust", 3, 0, byteArrayOf(1)))
        // Same key values as the first insert; the read returns only the second payload, so the
        // insert replaces the chunk rather than failing or adding a second one.
        dao.insertChunk(CatalogChunk("dev", "cust", 3, 0, byteArrayOf(2)))
        assertEquals(listOf<Byte>(2), dao.chunk("dev", "cust", 3, 0)!!.toList())
    }
}

/*
 * Stores a media library and an access grant in a Room database as encrypted JSON blobs. `replace`
 * splits the library into pages of up to 64 items behind a header holding the section sizes and a
 * random snapshot id. `read` rebuilds the library from those pages inside a transaction. Each page
 * is encrypted with associated data naming the scope, snapshot and position, so the header ties
 * its pages together.
 */
package com.calroren.rsxtream

import android.content.Context
import android.util.Log

import androidx.room.Room
import androidx.room.withTransaction

import com.calroren.rsxtream.catalog.CatalogTitle
import com.calroren.rsxtream.catalog.LiveCatalog
import com.calroren.rsxtream.catalog.LiveChannel
import com.calroren.rsxtream.catalog.MediaLibrary
import com.calroren.rsxtream.catalog.OnDemandCatalog
import com.calroren.rsxtream.device.deviceJson

import java.util.UUID

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal class CatalogStore(context: Context) {
    private companion object {
        /**
         * The header sits at -1 and data pages count down from -2, so no page position can reach
         * the header's.
         */
        const val HEADER = -1
        const val FIRST_PAGE = -2
        const val PAGE_SIZE = 64

        /**
         * Rounds up: 130 items give (130 + 63) / 64 = 3 pages, and 0 items give 0 pages.
         */
        fun pageCount(size: Int) = (size + PAGE_SIZE - 1) / PAGE_SIZE
    }

    private val db = Room.databaseBuilder(
        context,
        CatalogDatabase::class.java,
        "catalog-v1.db"
    ).build()
    private val dao = db.catalog()
    private val cipher = CatalogCipher()

    /**
     * Returns null when the scope has no header. Otherwise `onLive` receives the first live page
     * while the transaction is still open.
     */
    suspend fun read(scope: CatalogScope, onLive: ((LiveCatalog) -> Unit)? = null): MediaLibrary? = db.withTransaction {
        val header = readPage<CatalogHeader>(scope, HEADER, "header") ?: return@withTransaction null
        logSnapshot("Restored", header)
        val live = header.live ?: 0
        val movies = header.movies ?: 0
        // Only libraries without catalog errors are saved, so the restored counts are 0.
        MediaLibrary(
            LiveCatalog(readSection<LiveChannel>(scope, header, live, FIRST_PAGE, onLive?.let { callback -> { channels: List<LiveChannel> -> callback(LiveCatalog(channels, 0)) } }), 0),
            OnDemandCatalog(
                readSection<CatalogTitle>(scope, header, movies, FIRST_PAGE - pageCount(live)),
                readSection<CatalogTitle>(scope, header, header.series ?: 0, FIRST_PAGE - pageCount(live) - pageCount(movies)),
                0
            )
        )
    }

    suspend fun replace(scope: CatalogScope, catalog: MediaLibrary) {
        // A fresh snapshot id on every save ties these pages to this header. Absent sections keep
        // a null size, which `read` treats as 0.
        val header = CatalogHeader(
            UUID.randomUUID().toString(),
            catalog.live?.channels?.size,
            catalog.onDemand?.movies?.size,
            catalog.onDemand?.series?.size,
            true
        )
        db.withTransaction {
            // Clearing inside the same transaction means a failed write rolls back to the previous
            // pages.
            dao.clearChunks()
            writePage(scope, HEADER, "header", header)
            // Pages follow the header downwards: live channels, then movies, then series.
            var position = FIRST_PAGE
            catalog.live?.channels.orEmpty().asSequence().chunked(PAGE_SIZE).forEach { writePage(scope, position--, header.snapshot, it) }
            catalog.onDemand?.movies.orEmpty().asSequence().chunked(PAGE_SIZE).forEach { writePage(scope, position--, header.snapshot, it) }
            catalog.onDemand?.series.orEmpty().asSequence().chunked(PAGE_SIZE).forEach { writePage(scope, position--, header.snapshot, it) }
        }
        logSnapshot("Saved", header)
    }

    private fun logSnapshot(action: String, header: CatalogHeader) {
        if (BuildConfig.DEBUG) Log.d("RSxtreamCatalog", "$action cached catalog: live=${header.live}, movies=${header.movies}, series=${header.series}")
    }

    private suspend inline fun <reified T> readSection(
        scope: CatalogScope,
        header: CatalogHeader,
        size: Int,
        start: Int,
        noinline onFirstPage: ((List<T>) -> Unit)? = null,
        transform: (T) -> T = { it }
    ): List<T> = buildList {
        repeat(pageCount(size)) { index ->
            val values = checkNotNull(readPage<List<T>>(scope, start - index, header.snapshot))
            // Every page must hold exactly the expected count; the third page of 130 items must
            // hold 130 - 128 = 2.
            check(values.size == minOf(PAGE_SIZE, size - index * PAGE_SIZE))
            values.forEach { add(transform(it)) }
            // `toList()` copies the list, so the callback sees only the first page's items.
            if (index == 0) onFirstPage?.invoke(toList())
        }
    }

    private suspend inline fun <reified T> readPage(scope: CatalogScope, position: Int, snapshot: String): T? =
        dao.chunk(scope.device, scope.customer, scope.revision, position)?.let { bytes ->
            val content = cipher.decrypt(bytes, "${scope.associatedData()}/$snapshot/$position")
            try {
                deviceJson.decodeFromString<T>(content.decodeToString())
            } finally {
                // The plaintext bytes are zeroed even when decoding throws.
                content.fill(0)
            }
        }

    private suspend inline fun <reified T> writePage(scope: CatalogScope, position: Int, snapshot: String, value: T) {
        val content = deviceJson.encodeToString(value).encodeToByteArray()
        val encrypted = try {
            cipher.encrypt(content, "${scope.associatedData()}/$snapshot/$position")
        } finally {
            // The plaintext is zeroed whether or not encryption succeeds.
            content.fill(0)
        }
        dao.insertChunk(CatalogChunk(scope.device, scope.customer, scope.revision, position, encrypted))
    }

    suspend fun grant(): StoredGrant? = dao.grant()?.bytes?.let { encrypted ->
        val content = cipher.decrypt(encrypted, "catalog-access-v1")
        try {
            deviceJson.decodeFromString<StoredGrant>(content.decodeToString())
        } finally {
            content.fill(0)
        }
    }

    suspend fun saveGrant(grant: StoredGrant) {
        val content = deviceJson.encodeToString(grant).encodeToByteArray()
        try {
            dao.saveGrant(CatalogAccess(bytes = cipher.encrypt(content, "catalog-access-v1")))
        } finally {
            content.fill(0)
        }
    }

    suspend fun clearGrant() {
        dao.clearGrant()
    }

    suspend fun clearLibrary() {
        dao.clearChunks()
    }
}

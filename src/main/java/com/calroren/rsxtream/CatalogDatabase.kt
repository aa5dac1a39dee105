/*
 * Declares the Room database at schema version 1, holding the chunk and access tables and exposing
 * CatalogDao.
 */
package com.calroren.rsxtream

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [CatalogChunk::class, CatalogAccess::class], version = 1, exportSchema = false)
abstract class CatalogDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao
}

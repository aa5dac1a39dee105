/*
 * Room queries for the single catalog_access row and the chunk rows; both inserts replace on key
 * conflict, and each clear empties its whole table.
 */
package com.calroren.rsxtream

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CatalogDao {
    @Query("SELECT * FROM catalog_access WHERE slot = 1") suspend fun grant(): CatalogAccess?
    @Query("SELECT bytes FROM catalog_chunks WHERE device = :device AND customer = :customer AND revision = :revision AND position = :position") suspend fun chunk(device: String, customer: String, revision: Int, position: Int): ByteArray?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveGrant(row: CatalogAccess)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertChunk(row: CatalogChunk)
    @Query("DELETE FROM catalog_access") suspend fun clearGrant()
    @Query("DELETE FROM catalog_chunks") suspend fun clearChunks()
}

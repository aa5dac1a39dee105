/*
 * Room row for one stored chunk, keyed by device, customer, revision and position together, so
 * re-inserting that key replaces it.
 */
package com.calroren.rsxtream

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "catalog_chunks", primaryKeys = ["device", "customer", "revision", "position"])
class CatalogChunk(
    val device: String,
    val customer: String,
    val revision: Int,
    val position: Int,
    // Encrypted payload, stored as a BLOB.
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB) val bytes: ByteArray,
)

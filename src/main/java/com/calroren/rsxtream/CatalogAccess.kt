/*
 * Room row holding one BLOB in the catalog_access table, defaulting to slot 1.
 */
package com.calroren.rsxtream

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "catalog_access")
class CatalogAccess(@PrimaryKey val slot: Int = 1, @ColumnInfo(typeAffinity = ColumnInfo.BLOB) val bytes: ByteArray)

/*
 * Implements CatalogDatabase for Room: it creates, drops and checks the two catalog tables and
 * hands out one shared CatalogDao. createOpenDelegate supplies the callbacks Room runs on opening
 * the file. These create the tables in a new database, compare the found schema with the expected
 * columns, and start invalidation tracking on each open. The tracker watches both tables, and
 * clearAllTables empties them. The DAO is built on the first catalog() call and reused afterwards.
 */
package com.calroren.rsxtream

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("ArrayInDataClass", "EnumEntryName", "RemoveRedundantQualifierName", "UNCHECKED_CAST")
public class CatalogDatabase_Impl : CatalogDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so concurrent first calls still create only one
   * CatalogDao_Impl for this database object.
   */
  private val _catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 matches the @Database annotation; the first hash string is the same one
    // createAllTables writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "7108608195820388e668322e5fb40c48", "fdaa3cfce7c7eb6c68e2f672d3fb4328") {
      // IF NOT EXISTS lets these statements run against tables already present without failing.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The four-column primary key is what makes insertChunk replace a chunk saved again under
        // the same key and lets chunk() return a single row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_chunk` (`device` TEXT NOT NULL, `customer` TEXT NOT NULL, `revision` INTEGER NOT NULL, `position` INTEGER NOT NULL, `bytes` BLOB NOT NULL, PRIMARY KEY(`device`, `customer`, `revision`, `position`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_access` (`slot` INTEGER NOT NULL, `bytes` BLOB NOT NULL, PRIMARY KEY(`slot`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under this id even if the statement runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7108608195820388e668322e5fb40c48')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the two entity tables are dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `catalog_chunk`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_access`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, so changes to either catalog table can be observed through the
        // tracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Drops full-text-search sync triggers before a migration runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Builds the expected TableInfo for each table and compares it with what TableInfo.read
      // finds in the file. The first mismatch returns a failed result whose message shows both
      // versions. Only when both tables match is the result valid.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCatalogChunk: MutableMap<String, TableInfo.Column> = LinkedHashMap(0)
        // The fourth argument is the column's place in the primary key: 1 to 4 follow PRIMARY
        // KEY(device, customer, revision, position), and 0 marks bytes as outside the key.
        _columnsCatalogChunk.put("device", TableInfo.Column("device", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogChunk.put("customer", TableInfo.Column("customer", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogChunk.put("revision", TableInfo.Column("revision", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogChunk.put("position", TableInfo.Column("position", "INTEGER", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogChunk.put("bytes", TableInfo.Column("bytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogChunk: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Both sets are empty because the CREATE statement declares no foreign keys or indices
        // beyond the primary key.
        val _indicesCatalogChunk: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogChunk: TableInfo = TableInfo("catalog_chunk", _columnsCatalogChunk, _foreignKeysCatalogChunk, _indicesCatalogChunk)
        val _existingCatalogChunk: TableInfo = TableInfo.read(connection, "catalog_chunk")
        if (!_infoCatalogChunk.equals(_existingCatalogChunk)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |catalog_chunk(com.calroren.rsxtream.CatalogChunk).
              | Expected:
              |""".trimMargin() + _infoCatalogChunk + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogChunk)
        }
        val _columnsCatalogAccess: MutableMap<String, TableInfo.Column> = LinkedHashMap(0)
        // slot holds position 1 of its single-column primary key.
        _columnsCatalogAccess.put("slot", TableInfo.Column("slot", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogAccess.put("bytes", TableInfo.Column("bytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogAccess: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogAccess: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogAccess: TableInfo = TableInfo("catalog_access", _columnsCatalogAccess, _foreignKeysCatalogAccess, _indicesCatalogAccess)
        val _existingCatalogAccess: TableInfo = TableInfo.read(connection, "catalog_access")
        if (!_infoCatalogAccess.equals(_existingCatalogAccess)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |catalog_access(com.calroren.rsxtream.CatalogAccess).
              | Expected:
              |""".trimMargin() + _infoCatalogAccess + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogAccess)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow tables or views, so the tracker receives only the two table names to
    // watch.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "catalog_chunk", "catalog_access")
  }

  public override fun clearAllTables() {
    // false says there are no foreign keys to handle while clearing, matching the empty
    // foreign-key sets checked in onValidateSchema.
    super.performClear(false, "catalog_chunk", "catalog_access")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // There are no auto migrations at version 1, so this set and the list from
    // createAutoMigrations are both empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same DAO instance on every call.
   */
  public override fun catalog(): CatalogDao = _catalogDao.value
}

/*
 * Stores and reads catalog data in two SQLite tables through Room: byte chunks keyed by device,
 * customer, revision and position, and access rows keyed by slot. Every method gets its connection
 * from performSuspending on the given database. Writes run non-read-only inside a transaction;
 * reads run read-only without one. The two insert adapters are built once in init and reused.
 * Queries prepare their SQL on each call and close the statement in finally.
 */
package com.calroren.rsxtream

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ArrayInDataClass", "EnumEntryName", "RemoveRedundantQualifierName", "UNCHECKED_CAST")
public class CatalogDao_Impl(
  __db: RoomDatabase,
) : CatalogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCatalogChunk: EntityInsertAdapter<CatalogChunk>

  private val __insertAdapterOfCatalogAccess: EntityInsertAdapter<CatalogAccess>

  init {
    this.__db = __db
    this.__insertAdapterOfCatalogChunk = object : EntityInsertAdapter<CatalogChunk>() {
      // REPLACE makes a second chunk with the same device, customer, revision and position
      // overwrite the stored bytes.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_chunk` (`device`,`customer`,`revision`,`position`,`bytes`) VALUES (?,?,?,?,?)"

      // Placeholder indices 1 to 5 must follow the column order in createQuery; revision and
      // position widen from Int to Long, so no value is lost.
      protected override fun bind(statement: SQLiteStatement, entity: CatalogChunk) {
        statement.bindText(1, entity.device)
        statement.bindText(2, entity.customer)
        statement.bindLong(3, entity.revision.toLong())
        statement.bindLong(4, entity.position.toLong())
        statement.bindBlob(5, entity.bytes)
      }
    }
    this.__insertAdapterOfCatalogAccess = object : EntityInsertAdapter<CatalogAccess>() {
      // slot alone is the primary key, so saving a slot already present overwrites its bytes;
      // grant() reads only slot 1, so a row saved under another slot is kept but not returned by
      // it.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_access` (`slot`,`bytes`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CatalogAccess) {
        statement.bindLong(1, entity.slot.toLong())
        statement.bindBlob(2, entity.bytes)
      }
    }
  }

  /**
   * Read-only is false and the insert runs inside a transaction, so it either completes or leaves
   * the table unchanged.
   */
  public override suspend fun insertChunk(row: CatalogChunk): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogChunk.insert(_connection, row)
  }

  public override suspend fun saveGrant(row: CatalogAccess): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogAccess.insert(_connection, row)
  }

  public override suspend fun chunk(
    device: String,
    customer: String,
    revision: Int,
    position: Int,
  ): ByteArray? {
    // At most one row can match the full primary key, so a single step is enough; with no match
    // the result is null, as for a position never inserted for that revision.
    val _sql: String = "SELECT bytes FROM catalog_chunk WHERE device = ? AND customer = ? AND revision = ? AND position = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, device)
        _argIndex = 2
        _stmt.bindText(_argIndex, customer)
        _argIndex = 3
        _stmt.bindLong(_argIndex, revision.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, position.toLong())
        val _result: ByteArray?
        if (_stmt.step()) {
          val _tmp: ByteArray?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getBlob(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun grant(): CatalogAccess? {
    val _sql: String = "SELECT * FROM catalog_access WHERE slot = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are located by name because the query uses SELECT *; a missing column throws
        // here instead of reading a wrong index.
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _result: CatalogAccess?
        if (_stmt.step()) {
          val _tmpSlot: Int
          // The WHERE clause fixes slot to 1, so this narrowing always yields 1.
          _tmpSlot = _stmt.getLong(_columnIndexOfSlot).toInt()
          val _tmpBytes: ByteArray
          _tmpBytes = _stmt.getBlob(_columnIndexOfBytes)
          _result = CatalogAccess(_tmpSlot,_tmpBytes)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearChunks(): Unit {
    val _sql: String = "DELETE FROM catalog_chunk"
    // Deletes the chunks of every device, customer and revision at once; step runs the DELETE,
    // which yields no rows.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearGrant(): Unit {
    val _sql: String = "DELETE FROM catalog_access"
    // Removes every access row, not just slot 1, so grant() returns null until saveGrant stores
    // slot 1 again.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty, and CatalogDatabase_Impl reads it for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> {
      return emptyList()
    }
  }
}

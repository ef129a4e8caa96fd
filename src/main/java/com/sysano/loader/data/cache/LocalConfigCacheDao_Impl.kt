/*
 * Keeps local config entries as key, payload and cachedAt rows in the local_configs table of a
 * RoomDatabase. Writes go through one insert adapter built in the constructor. The replace method
 * wraps the interface's own replace in a transaction, so its steps commit or roll back together.
 * The all and clear methods prepare raw SQL on a connection, run it and close it within one block.
 */
package com.sysano.loader.data.cache

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ANNOTATION", "CANNOT_OVERRIDE_INVISIBLE_MEMBER", "DEPRECATION", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "NO_ACTUAL_FOR_EXPECT", "REDUNDANT_PROJECTION", "REPEATED_ANNOTATION", "UNCHECKED_CAST", "UNNECESSARY_NOT_NULL_ASSERTION", "UNUSED", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "UNUSED_VARIABLE", "UnnecessaryOptInAnnotation", "WRONG_NULLABILITY_FOR_JAVA_OVERRIDE")
public class LocalConfigCacheDao_Impl : LocalConfigCacheDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCachedLocalConfig: EntityInsertAdapter<CachedLocalConfig>

  public constructor(__db: RoomDatabase) {
    this.__db = __db
    this.__insertAdapterOfCachedLocalConfig = object : EntityInsertAdapter<CachedLocalConfig>() {
      // OR REPLACE means a row that clashes with an existing one on a unique constraint overwrites
      // it instead of failing the whole batch.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `local_configs` (`key`,`payload`,`cachedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedLocalConfig) {
        // Bind positions 1 to 3 must follow the column order in the insert statement above.
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.cachedAt)
      }
    }
  }

  /**
   * This runs on a writable connection inside a transaction, so a batch is inserted all or
   * nothing, and an empty list writes no rows.
   */
  protected override suspend fun upsert(values: List<CachedLocalConfig>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedLocalConfig.insert(_connection, values)
  }

  public override suspend fun replace(values: List<CachedLocalConfig>) {
    // Any DAO calls that the inherited replace makes share this one transaction, so a failure part
    // way through leaves the table as it was.
    performInTransactionSuspending(__db) {
      super@LocalConfigCacheDao_Impl.replace(values)
    }
  }

  public override suspend fun all(): List<CachedLocalConfig> {
    // Ordered by key, so every read gives the same order.
    val _sql: String = "SELECT * FROM local_configs ORDER BY `key`"
    // The read is read-only and runs without a transaction, and an empty table gives an empty
    // list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // This throws if a column is missing from the result rather than reading the wrong index.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: MutableList<CachedLocalConfig> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedLocalConfig
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = CachedLocalConfig(_tmpKey, _tmpPayload, _tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  protected override suspend fun clear() {
    val _sql: String = "DELETE FROM local_configs"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the DELETE, which returns no rows and removes every row in the table.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

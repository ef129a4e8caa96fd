/*
 * Reads and writes two SQLite cache tables through Room: market_listings rows keyed by id and
 * market_queries rows keyed by queryKey, each stamped with cachedAt. Writes go through two insert
 * adapters built once in init, which bind entity fields to positional parameters. Reads prepare a
 * statement, bind arguments, map columns by name into entities and close the statement in finally.
 * Every method draws connections from the one RoomDatabase passed in; writes run in a transaction
 * while lookups run read-only.
 */
package com.sysano.loader.data.cache

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class MarketCacheDao_Impl(
  __db: RoomDatabase,
) : MarketCacheDao() {
  private val __db: RoomDatabase

  /**
   * Writes use INSERT OR REPLACE, so on a key conflict the existing row is overwritten instead of
   * the insert failing.
   */
  private val __insertAdapterOfCachedListing: EntityInsertAdapter<CachedListing>

  private val __insertAdapterOfCachedQuery: EntityInsertAdapter<CachedQuery>
  init {
    this.__db = __db
    this.__insertAdapterOfCachedListing = object : EntityInsertAdapter<CachedListing>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `market_listings` (`id`,`payload`,`cachedAt`) VALUES (?,?,?)"

      // Parameter indexes are 1-based and follow the column order in the INSERT: id, payload,
      // cachedAt.
      protected override fun bind(statement: SQLiteStatement, entity: CachedListing) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.cachedAt)
      }
    }
    // Same replace-on-conflict write for market_queries; listingIds is bound as one text value.
    this.__insertAdapterOfCachedQuery = object : EntityInsertAdapter<CachedQuery>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `market_queries` (`queryKey`,`listingIds`,`cachedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedQuery) {
        statement.bindText(1, entity.queryKey)
        statement.bindText(2, entity.listingIds)
        statement.bindLong(3, entity.cachedAt)
      }
    }
  }

  /**
   * Flags mark a writing call inside a transaction, so the whole batch commits or rolls back
   * together; an empty list writes nothing.
   */
  protected override suspend fun upsertListings(items: List<CachedListing>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedListing.insert(_connection, items)
  }

  protected override suspend fun upsertQuery(query: CachedQuery): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedQuery.insert(_connection, query)
  }

  /**
   * Runs the inherited replaceQuery inside one transaction, so a failure part way leaves both
   * tables as they were before the call.
   */
  public override suspend fun replaceQuery(query: CachedQuery, listings: List<CachedListing>): Unit = performInTransactionSuspending(__db) {
    super@MarketCacheDao_Impl.replaceQuery(query, listings)
  }

  public override suspend fun upsertListing(listing: CachedListing): Unit = performInTransactionSuspending(__db) {
    super@MarketCacheDao_Impl.upsertListing(listing)
  }

  /**
   * Read-only and outside a transaction; returns the single matching row, or null when no row has
   * this id.
   */
  public override suspend fun listing(id: String): CachedListing? {
    val _sql: String = "SELECT * FROM market_listings WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // Columns are found by name, so SELECT * maps correctly whatever the table's column order;
        // a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: CachedListing?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _result = CachedListing(_tmpId,_tmpPayload,_tmpCachedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same lookup against market_queries; null means no cached entry for this key.
   */
  public override suspend fun query(queryKey: String): CachedQuery? {
    val _sql: String = "SELECT * FROM market_queries WHERE queryKey = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, queryKey)
        val _columnIndexOfQueryKey: Int = getColumnIndexOrThrow(_stmt, "queryKey")
        val _columnIndexOfListingIds: Int = getColumnIndexOrThrow(_stmt, "listingIds")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: CachedQuery?
        if (_stmt.step()) {
          val _tmpQueryKey: String
          _tmpQueryKey = _stmt.getText(_columnIndexOfQueryKey)
          val _tmpListingIds: String
          _tmpListingIds = _stmt.getText(_columnIndexOfListingIds)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _result = CachedQuery(_tmpQueryKey,_tmpListingIds,_tmpCachedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds one placeholder per id at call time, e.g. ids [a, b, c] give "IN (?,?,?)" with a, b and
   * c bound to 1, 2 and 3. Ids without a row are absent from the result, a repeated id yields its
   * row once, and rows come back in SQLite's order rather than the order of ids.
   */
  public override suspend fun listings(ids: List<String>): List<CachedListing> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM market_listings WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding must match the count and order of the placeholders appended above.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: MutableList<CachedListing> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CachedListing
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item_1 = CachedListing(_tmpId,_tmpPayload,_tmpCachedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Strict less-than: with minimumTimestamp 1000, a row cached at 999 is deleted and one cached at
   * 1000 is kept.
   */
  protected override suspend fun deleteOldListings(minimumTimestamp: Long) {
    val _sql: String = "DELETE FROM market_listings WHERE cachedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, minimumTimestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same cutoff for market_queries, run in its own transaction apart from the listings purge.
   */
  protected override suspend fun deleteOldQueries(minimumTimestamp: Long) {
    val _sql: String = "DELETE FROM market_queries WHERE cachedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, minimumTimestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every bound column is plain text or a long, so no type converter is needed.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}

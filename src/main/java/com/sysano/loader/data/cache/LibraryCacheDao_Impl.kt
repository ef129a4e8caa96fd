/*
 * Implements the library cache DAO over a Room database, storing items, pages and media rows and
 * reading them back by key, by id list or by listing. Three insert adapters turn entities into
 * bound INSERT OR REPLACE statements, and the protected upsert methods run them on a writable
 * connection inside a transaction. Each read prepares a statement, binds its arguments, finds
 * columns by name, maps rows into entities and closes the statement in a finally block. The delete
 * methods trim each table by a cutoff timestamp, and replacePage runs the base class's logic
 * inside one transaction so that its writes commit or roll back together.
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

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class LibraryCacheDao_Impl(
  private val __db: RoomDatabase,
) : LibraryCacheDao() {
  /**
   * With OR REPLACE, a row that conflicts on a unique key is deleted and this entity is written in
   * its place, so repeated upserts of the same item never fail.
   */
  private val __insertAdapterOfCachedLibraryItem: EntityInsertAdapter<CachedLibraryItem> = object
      : EntityInsertAdapter<CachedLibraryItem>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `library_items` (`id`,`listingId`,`payload`,`cachedAt`) VALUES (?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: CachedLibraryItem) {
      statement.bindText(1, entity.id)
      // listingId is the only nullable column here, so it needs an explicit NULL bind, and items()
      // reads it back with isNull.
      val _tmpListingId: String? = entity.listingId
      if (_tmpListingId == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpListingId)
      }
      statement.bindText(3, entity.payload)
      statement.bindLong(4, entity.cachedAt)
    }
  }

  private val __insertAdapterOfCachedLibraryPage: EntityInsertAdapter<CachedLibraryPage> = object
      : EntityInsertAdapter<CachedLibraryPage>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `library_pages` (`queryKey`,`itemIds`,`total`,`nextCursor`,`revision`,`v2Available`,`cachedAt`) VALUES (?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: CachedLibraryPage) {
      statement.bindText(1, entity.queryKey)
      statement.bindText(2, entity.itemIds)
      // SQLite binds integers as 64-bit, so Int fields are widened to Long here and narrowed again
      // with toInt() in page().
      statement.bindLong(3, entity.total.toLong())
      val _tmpNextCursor: String? = entity.nextCursor
      if (_tmpNextCursor == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpNextCursor)
      }
      statement.bindLong(5, entity.revision.toLong())
      // The Boolean is stored as the integer 1 or 0, and page() reads any nonzero value as true.
      val _tmp: Int = if (entity.v2Available) 1 else 0
      statement.bindLong(6, _tmp.toLong())
      statement.bindLong(7, entity.cachedAt)
    }
  }

  private val __insertAdapterOfCachedLibraryMedia: EntityInsertAdapter<CachedLibraryMedia> = object
      : EntityInsertAdapter<CachedLibraryMedia>() {
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `library_media` (`url`,`listingId`,`sha256`,`width`,`height`,`cachedAt`) VALUES (?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: CachedLibraryMedia) {
      statement.bindText(1, entity.url)
      statement.bindText(2, entity.listingId)
      statement.bindText(3, entity.sha256)
      statement.bindLong(4, entity.width.toLong())
      statement.bindLong(5, entity.height.toLong())
      statement.bindLong(6, entity.cachedAt)
    }
  }

  /**
   * The flags request a writable connection inside a transaction, so a list is written all or
   * nothing; an empty list writes no rows.
   */
  protected override suspend fun upsertItems(items: List<CachedLibraryItem>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedLibraryItem.insert(_connection, items)
  }

  protected override suspend fun upsertPage(page: CachedLibraryPage): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedLibraryPage.insert(_connection, page)
  }

  protected override suspend fun upsertMedia(items: List<CachedLibraryMedia>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedLibraryMedia.insert(_connection, items)
  }

  // Runs the base implementation inside a single transaction.
  public override suspend fun replacePage(
    page: CachedLibraryPage,
    items: List<CachedLibraryItem>,
    media: List<CachedLibraryMedia>,
  ): Unit = performInTransactionSuspending(__db) {
    // Any upserts or deletes the base version makes share this transaction, so a failure partway
    // rolls back this call's earlier writes.
    super@LibraryCacheDao_Impl.replacePage(page, items, media)
  }

  public override suspend fun page(queryKey: String): CachedLibraryPage? {
    // LIMIT 1 lets the code take at most one row, and the method returns null when no page matches
    // the key.
    val _sql: String = "SELECT * FROM library_pages WHERE queryKey = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, queryKey)
        // Columns are looked up by name, so the column order of SELECT * does not matter, but a
        // missing column throws instead of returning a page.
        val _columnIndexOfQueryKey: Int = getColumnIndexOrThrow(_stmt, "queryKey")
        val _columnIndexOfItemIds: Int = getColumnIndexOrThrow(_stmt, "itemIds")
        val _columnIndexOfTotal: Int = getColumnIndexOrThrow(_stmt, "total")
        val _columnIndexOfNextCursor: Int = getColumnIndexOrThrow(_stmt, "nextCursor")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfV2Available: Int = getColumnIndexOrThrow(_stmt, "v2Available")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: CachedLibraryPage?
        if (_stmt.step()) {
          val _tmpQueryKey: String
          _tmpQueryKey = _stmt.getText(_columnIndexOfQueryKey)
          val _tmpItemIds: String
          _tmpItemIds = _stmt.getText(_columnIndexOfItemIds)
          val _tmpTotal: Int
          // toInt() keeps only the low 32 bits, so a stored total above Int.MAX_VALUE would come
          // back changed.
          _tmpTotal = _stmt.getLong(_columnIndexOfTotal).toInt()
          val _tmpNextCursor: String?
          if (_stmt.isNull(_columnIndexOfNextCursor)) {
            _tmpNextCursor = null
          } else {
            _tmpNextCursor = _stmt.getText(_columnIndexOfNextCursor)
          }
          val _tmpRevision: Int
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpV2Available: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfV2Available).toInt()
          // Any nonzero value counts as true, so a stored 2 reads as true and only 0 reads as
          // false.
          _tmpV2Available = _tmp != 0
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _result = CachedLibraryPage(_tmpQueryKey,_tmpItemIds,_tmpTotal,_tmpNextCursor,_tmpRevision,_tmpV2Available,_tmpCachedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when the lookup of a column or the
        // mapping of a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun items(ids: List<String>): List<CachedLibraryItem> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM library_items WHERE id IN (")
    val _inputSize: Int = ids.size
    // One "?" is added per id, joined by commas, so three ids give "IN (?,?,?)". An empty list
    // gives "IN ()", which SQLite accepts and which matches no rows.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids are bound from index 1 in list order, one for each placeholder. Rows come back in
        // SQLite's order, not in the order of ids, and an id that is repeated in the list still
        // matches its row only once.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfListingId: Int = getColumnIndexOrThrow(_stmt, "listingId")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // An id with no cached row is left out, so the result can be shorter than ids.
        val _result: MutableList<CachedLibraryItem> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: CachedLibraryItem
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpListingId: String?
          if (_stmt.isNull(_columnIndexOfListingId)) {
            _tmpListingId = null
          } else {
            _tmpListingId = _stmt.getText(_columnIndexOfListingId)
          }
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item_1 = CachedLibraryItem(_tmpId,_tmpListingId,_tmpPayload,_tmpCachedAt)
          _result.add(_item_1)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun media(listingId: String): List<CachedLibraryMedia> {
    // Ordering by rowid gives a stable order between reads. Since REPLACE deletes the old row and
    // inserts a new one, a re-upserted media row can move in this order.
    val _sql: String = "SELECT * FROM library_media WHERE listingId = ? ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, listingId)
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfListingId: Int = getColumnIndexOrThrow(_stmt, "listingId")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: MutableList<CachedLibraryMedia> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedLibraryMedia
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpListingId: String
          _tmpListingId = _stmt.getText(_columnIndexOfListingId)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpWidth: Int
          // Width and height are narrowed from Long with toInt(), just like the Int fields in
          // page().
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = CachedLibraryMedia(_tmpUrl,_tmpListingId,_tmpSha256,_tmpWidth,_tmpHeight,_tmpCachedAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The comparison is strict: with a cutoff of 1000, a row cached at 999 is deleted and one cached
   * at 1000 is kept.
   */
  protected override suspend fun deleteOldItems(minimumTimestamp: Long) {
    val _sql: String = "DELETE FROM library_items WHERE cachedAt < ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, minimumTimestamp)
        // A DELETE returns no rows, so a single step() runs the whole statement.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same strict cutoff as deleteOldItems, applied to library_pages.
   */
  protected override suspend fun deleteOldPages(minimumTimestamp: Long) {
    val _sql: String = "DELETE FROM library_pages WHERE cachedAt < ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, minimumTimestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same strict cutoff as deleteOldItems, applied to library_media.
   */
  protected override suspend fun deleteOldMedia(minimumTimestamp: Long) {
    val _sql: String = "DELETE FROM library_media WHERE cachedAt < ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, minimumTimestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps to text or an integer directly, so no type converters are listed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

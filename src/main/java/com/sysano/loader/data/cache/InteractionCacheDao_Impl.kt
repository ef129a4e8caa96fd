/*
 * Implements the interaction DAO on a RoomDatabase with hand-written SQL and manual column
 * mapping. The write path builds one insert adapter in init and reuses it for each upsert. Both
 * read paths prepare a statement, bind arguments, find column positions by name, then step through
 * rows to build CachedListingInteraction values. Booleans are stored as 0/1 integers and the two
 * pending flags as nullable integers, so the bind code and both read loops must keep the same
 * encoding. Every call runs through performSuspending, which supplies a connection from db for the
 * block.
 */
package com.sysano.loader.data.cache

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class InteractionCacheDao_Impl(
  __db: RoomDatabase,
) : InteractionCacheDao() {
  /**
   * Database handle used by all three methods; each call gets its connection through it.
   */
  private val db: RoomDatabase

  /**
   * Created once in init and reused by every upsert, so the insert SQL and its binding exist only
   * here.
   */
  private val __insertAdapterOfCachedListingInteraction: EntityInsertAdapter<CachedListingInteraction>
  init {
    this.db = __db
    this.__insertAdapterOfCachedListingInteraction = object : EntityInsertAdapter<CachedListingInteraction>() {
      // The conflict is checked on the primary key `key`. The order of these
      // columns must match the bind indexes 1 to 10 below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `listing_interactions` (`key`,`accountId`,`listingId`,`liked`,`saved`,`likePending`,`savePending`,`likeVersion`,`saveVersion`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Fills placeholders 1 to 10 from the entity; an index written to the wrong column would
      // store the value in the wrong field without any error.
      protected override fun bind(statement: SQLiteStatement, entity: CachedListingInteraction) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.accountId)
        statement.bindText(3, entity.listingId)
        // liked is stored as an integer: true binds 1 and false binds 0, and saved below follows
        // the same rule.
        val _tmp: Int = if (entity.liked) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        val _tmp_1: Int = if (entity.saved) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        // A null flag binds SQL NULL, not 0, and NULL is what the pending query filters on; for
        // example, likePending = false binds 0, and that row still counts as pending.
        val _tmpLikePending: Int? = entity.likePending?.let { if (it) 1 else 0 }
        if (_tmpLikePending == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpLikePending.toLong())
        }
        val _tmpSavePending: Int? = entity.savePending?.let { if (it) 1 else 0 }
        if (_tmpSavePending == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSavePending.toLong())
        }
        // Versions and updatedAt are already Long and bind as they are.
        statement.bindLong(8, entity.likeVersion)
        statement.bindLong(9, entity.saveVersion)
        statement.bindLong(10, entity.updatedAt)
      }
    }
  }

  /**
   * Runs with read-only false and inside a transaction; under REPLACE, an existing row with the
   * same key is deleted before the new one is inserted.
   */
  public override suspend fun upsert(value: CachedListingInteraction): Unit = performSuspending(db, false, true) { _connection ->
    __insertAdapterOfCachedListingInteraction.insert(_connection, value)
  }

  /**
   * Returns the row for the account and listing pair, or null when none matches.
   */
  public override suspend fun interaction(accountId: String, listingId: String): CachedListingInteraction? {
    val _sql: String = "SELECT * FROM listing_interactions WHERE accountId = ? AND listingId = ? LIMIT 1"
    // Read-only and outside a transaction, since it issues a single SELECT.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even if binding or reading throws.
      try {
        // Placeholders are 1-based: accountId fills the first ? and listingId the second.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        _argIndex = 2
        _stmt.bindText(_argIndex, listingId)
        // Positions are found by name rather than assumed from the SELECT * order, and a column
        // missing from the result throws before any row is read.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfListingId: Int = getColumnIndexOrThrow(_stmt, "listingId")
        val _columnIndexOfLiked: Int = getColumnIndexOrThrow(_stmt, "liked")
        val _columnIndexOfSaved: Int = getColumnIndexOrThrow(_stmt, "saved")
        val _columnIndexOfLikePending: Int = getColumnIndexOrThrow(_stmt, "likePending")
        val _columnIndexOfSavePending: Int = getColumnIndexOrThrow(_stmt, "savePending")
        val _columnIndexOfLikeVersion: Int = getColumnIndexOrThrow(_stmt, "likeVersion")
        val _columnIndexOfSaveVersion: Int = getColumnIndexOrThrow(_stmt, "saveVersion")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: CachedListingInteraction?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpListingId: String
          _tmpListingId = _stmt.getText(_columnIndexOfListingId)
          val _tmpLiked: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true, so 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfLiked).toInt()
          _tmpLiked = _tmp != 0
          val _tmpSaved: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSaved).toInt()
          _tmpSaved = _tmp_1 != 0
          val _tmpLikePending: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfLikePending)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfLikePending).toInt()
          }
          _tmpLikePending = _tmp_2?.let { it != 0 }
          val _tmpSavePending: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfSavePending)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfSavePending).toInt()
          }
          _tmpSavePending = _tmp_3?.let { it != 0 }
          val _tmpLikeVersion: Long
          _tmpLikeVersion = _stmt.getLong(_columnIndexOfLikeVersion)
          val _tmpSaveVersion: Long
          _tmpSaveVersion = _stmt.getLong(_columnIndexOfSaveVersion)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = CachedListingInteraction(_tmpKey,_tmpAccountId,_tmpListingId,_tmpLiked,_tmpSaved,_tmpLikePending,_tmpSavePending,_tmpLikeVersion,_tmpSaveVersion,_tmpUpdatedAt)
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
   * Collects every row of the account whose likePending or savePending is non-null; when no row
   * qualifies, the list is empty.
   */
  public override suspend fun pending(accountId: String): List<CachedListingInteraction> {
    val _sql: String = "SELECT * FROM listing_interactions WHERE accountId = ? AND (likePending IS NOT NULL OR savePending IS NOT NULL)"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, accountId)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
        val _columnIndexOfListingId: Int = getColumnIndexOrThrow(_stmt, "listingId")
        val _columnIndexOfLiked: Int = getColumnIndexOrThrow(_stmt, "liked")
        val _columnIndexOfSaved: Int = getColumnIndexOrThrow(_stmt, "saved")
        val _columnIndexOfLikePending: Int = getColumnIndexOrThrow(_stmt, "likePending")
        val _columnIndexOfSavePending: Int = getColumnIndexOrThrow(_stmt, "savePending")
        val _columnIndexOfLikeVersion: Int = getColumnIndexOrThrow(_stmt, "likeVersion")
        val _columnIndexOfSaveVersion: Int = getColumnIndexOrThrow(_stmt, "saveVersion")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CachedListingInteraction> = mutableListOf()
        // Each step() moves to the next row, and the loop ends when it returns false.
        while (_stmt.step()) {
          val _item: CachedListingInteraction
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpAccountId: String
          _tmpAccountId = _stmt.getText(_columnIndexOfAccountId)
          val _tmpListingId: String
          _tmpListingId = _stmt.getText(_columnIndexOfListingId)
          val _tmpLiked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLiked).toInt()
          _tmpLiked = _tmp != 0
          val _tmpSaved: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSaved).toInt()
          _tmpSaved = _tmp_1 != 0
          val _tmpLikePending: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfLikePending)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfLikePending).toInt()
          }
          _tmpLikePending = _tmp_2?.let { it != 0 }
          val _tmpSavePending: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfSavePending)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfSavePending).toInt()
          }
          _tmpSavePending = _tmp_3?.let { it != 0 }
          val _tmpLikeVersion: Long
          _tmpLikeVersion = _stmt.getLong(_columnIndexOfLikeVersion)
          val _tmpSaveVersion: Long
          _tmpSaveVersion = _stmt.getLong(_columnIndexOfSaveVersion)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = CachedListingInteraction(_tmpKey,_tmpAccountId,_tmpListingId,_tmpLiked,_tmpSaved,_tmpLikePending,_tmpSavePending,_tmpLikeVersion,_tmpSaveVersion,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps to String, Boolean, nullable Boolean or Long, which need no
     * custom converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

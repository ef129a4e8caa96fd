/*
 * Backs the SysanoDatabase cache with seven SQLite tables and hands out its four DAO objects. Room
 * drives it on open through the delegate from createOpenDelegate: a fresh file gets
 * createAllTables, an existing one is checked by onValidateSchema against column-by-column
 * expectations, and onOpen then wires up the invalidation tracker that createInvalidationTracker
 * built over the same seven table names. The table list is repeated in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so adding or
 * renaming a table means changing every one of those places together. DAO objects are made lazily
 * and all receive this same database instance.
 */
package com.sysano.loader.data.cache

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Lint's line-length rule is silenced because each SQL statement and each column description below
 * stays on one line.
 */
@Suppress("ktlint:standard:max-line-length")
public class SysanoDatabase_Impl : SysanoDatabase() {
    /**
     * Each DAO is built on first request and then reused. Kotlin's default lazy is synchronized,
     * so concurrent first calls to marketCache() still yield one MarketCacheDao_Impl, which is
     * handed this database.
     */
    private val _marketCacheDao: Lazy<MarketCacheDao> = lazy {
        MarketCacheDao_Impl(this)
    }

    /**
     * Same pattern: one LibraryCacheDao_Impl per database object, created only when libraryCache()
     * is first called.
     */
    private val _libraryCacheDao: Lazy<LibraryCacheDao> = lazy {
        LibraryCacheDao_Impl(this)
    }

    /**
     * One InteractionCacheDao_Impl per database object, created on the first interactionCache()
     * call.
     */
    private val _interactionCacheDao: Lazy<InteractionCacheDao> = lazy {
        InteractionCacheDao_Impl(this)
    }

    /**
     * One LocalConfigCacheDao_Impl per database object, created on the first localConfigCache()
     * call.
     */
    private val _localConfigCacheDao: Lazy<LocalConfigCacheDao> = lazy {
        LocalConfigCacheDao_Impl(this)
    }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // The arguments are schema version 3, the identity hash that createAllTables also stores
        // in room_master_table, and a second hash that Room also accepts on open. If the entities
        // change, the version, both hashes, the CREATE statements and the validation expectations
        // must move together, or opening an existing file fails the identity or schema check.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "1e2cead07086b16bce9f5f840b448d58", "26be852bf28e5a8f99d58462ed2fda04") {
            // Runs on a database that has no tables yet, and again after dropAllTables when a
            // destructive fallback rebuilds the file. IF NOT EXISTS means a repeated call leaves
            // existing tables and rows alone.
            public override fun createAllTables(connection: SQLiteConnection) {
                // Each table has a single-column primary key and a NOT NULL INTEGER timestamp
                // column, cachedAt or, for listing_interactions, updatedAt.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `market_listings` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `market_queries` (`queryKey` TEXT NOT NULL, `listingIds` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`queryKey`))")
                // listingId is nullable here, so a library item need not point at a market
                // listing; library_media and listing_interactions both require one.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `library_items` (`id` TEXT NOT NULL, `listingId` TEXT, `payload` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // nextCursor is the only column in this table that accepts NULL; total, revision,
                // v2Available and cachedAt are all NOT NULL INTEGERs.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `library_pages` (`queryKey` TEXT NOT NULL, `itemIds` TEXT NOT NULL, `total` INTEGER NOT NULL, `nextCursor` TEXT, `revision` INTEGER NOT NULL, `v2Available` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`queryKey`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `library_media` (`url` TEXT NOT NULL, `listingId` TEXT NOT NULL, `sha256` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`url`))")
                // Uniqueness rests on key alone. accountId and listingId are plain columns, so two
                // rows with the same account and listing but different keys can coexist.
                // likePending and savePending accept NULL, while both version counters do not.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `listing_interactions` (`key` TEXT NOT NULL, `accountId` TEXT NOT NULL, `listingId` TEXT NOT NULL, `liked` INTEGER NOT NULL, `saved` INTEGER NOT NULL, `likePending` INTEGER, `savePending` INTEGER, `likeVersion` INTEGER NOT NULL, `saveVersion` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `local_configs` (`key` TEXT NOT NULL, `payload` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`key`))")
                // room_master_table holds one row, with id 42, whose identity_hash is compared on
                // later opens. INSERT OR REPLACE keeps it a single row even if this method runs
                // again.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1e2cead07086b16bce9f5f840b448d58')")
            }

            // Drops the seven data tables but not room_master_table, whose row createAllTables
            // later overwrites. Room uses this when it discards the schema instead of migrating
            // it.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `market_listings`")
                connection.execSQL("DROP TABLE IF EXISTS `market_queries`")
                connection.execSQL("DROP TABLE IF EXISTS `library_items`")
                connection.execSQL("DROP TABLE IF EXISTS `library_pages`")
                connection.execSQL("DROP TABLE IF EXISTS `library_media`")
                connection.execSQL("DROP TABLE IF EXISTS `listing_interactions`")
                connection.execSQL("DROP TABLE IF EXISTS `local_configs`")
            }

            // Nothing extra runs after first creation; the tables come only from createAllTables.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            // Starting the invalidation tracker on each open ties it to this connection, so writes
            // to the tracked tables reach observers. Without this call, observed queries would not
            // refresh.
            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            // Removes FTS content-sync triggers before migrations run, so they cannot fire against
            // tables being altered. createAllTables creates no such triggers.
            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            // No follow-up work runs after migrations; onValidateSchema still checks the result.
            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Checks the seven tables in order and returns at the first mismatch, so the message
            // names only one table even if several differ. Each block builds the expected columns,
            // reads the real table with TableInfo.read and compares the two with equals. Room
            // refuses an opened database that gets an invalid result and reports the
            // expected/found text.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsMarketListings: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // primaryKeyPosition follows SQLite's table_info numbering: 1 marks the first
                // primary-key column and 0 a column outside the key. So id at 1, with payload and
                // cachedAt at 0, matches PRIMARY KEY(`id`) above. notNull must mirror NOT NULL in
                // createAllTables.
                _columnsMarketListings.put("id", TableInfo.Column(name = "id", type = "TEXT", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsMarketListings.put("payload", TableInfo.Column(name = "payload", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsMarketListings.put("cachedAt", TableInfo.Column(name = "cachedAt", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                // No foreign keys or indices are declared for any table, so the expected sets stay
                // empty. Adding an index in createAllTables without adding it here makes this
                // comparison fail.
                val _foreignKeysMarketListings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesMarketListings: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoMarketListings: TableInfo = TableInfo("market_listings", _columnsMarketListings, _foreignKeysMarketListings, _indicesMarketListings)
                // Reads what the file actually holds for this table. A table absent from the file
                // reads back with no columns and so fails the comparison.
                val _existingMarketListings: TableInfo = TableInfo.read(connection, "market_listings")
                if (!_infoMarketListings.equals(_existingMarketListings))  {
                    // The message names the table and its entity class, then prints the expected
                    // and found descriptions on separate lines via trimMargin.
                    return RoomOpenDelegate.ValidationResult(
                        isValid = false,
                        expectedFoundMsg = """
                            |market_listings(com.sysano.loader.data.cache.CachedListing).
                            | Expected:
                            |""".trimMargin() + _infoMarketListings + """
                            |
                            | Found:
                            |""".trimMargin() + _existingMarketListings)
                }
                // market_queries uses queryKey as its sole key; listingIds is one NOT NULL TEXT
                // value per query.
                val _columnsMarketQueries: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsMarketQueries.put("queryKey", TableInfo.Column(name = "queryKey", type = "TEXT", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsMarketQueries.put("listingIds", TableInfo.Column(name = "listingIds", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsMarketQueries.put("cachedAt", TableInfo.Column(name = "cachedAt", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysMarketQueries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesMarketQueries: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoMarketQueries: TableInfo = TableInfo("market_queries", _columnsMarketQueries, _foreignKeysMarketQueries, _indicesMarketQueries)
                val _existingMarketQueries: TableInfo = TableInfo.read(connection, "market_queries")
                if (!_infoMarketQueries.equals(_existingMarketQueries))  {
                    return RoomOpenDelegate.ValidationResult(
                        isValid = false,
                        expectedFoundMsg = """
                            |market_queries(com.sysano.loader.data.cache.CachedQuery).
                            | Expected:
                            |""".trimMargin() + _infoMarketQueries + """
                            |
                            | Found:
                            |""".trimMargin() + _existingMarketQueries)
                }
                // The expected columns must match the library_items CREATE statement, including
                // listingId with notNull false.
                val _columnsLibraryItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsLibraryItems.put("id", TableInfo.Column(name = "id", type = "TEXT", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryItems.put("listingId", TableInfo.Column(name = "listingId", type = "TEXT", notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryItems.put("payload", TableInfo.Column(name = "payload", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryItems.put("cachedAt", TableInfo.Column(name = "cachedAt", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysLibraryItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesLibraryItems: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoLibraryItems: TableInfo = TableInfo("library_items", _columnsLibraryItems, _foreignKeysLibraryItems, _indicesLibraryItems)
                val _existingLibraryItems: TableInfo = TableInfo.read(connection, "library_items")
                if (!_infoLibraryItems.equals(_existingLibraryItems))  {
                    return RoomOpenDelegate.ValidationResult(
                        isValid = false,
                        expectedFoundMsg = """
                            |library_items(com.sysano.loader.data.cache.CachedLibraryItem).
                            | Expected:
                            |""".trimMargin() + _infoLibraryItems + """
                            |
                            | Found:
                            |""".trimMargin() + _existingLibraryItems)
                }
                // Seven columns are expected here. A change on either side to any name, type
                // affinity, nullability or key position fails validation.
                val _columnsLibraryPages: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsLibraryPages.put("queryKey", TableInfo.Column(name = "queryKey", type = "TEXT", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryPages.put("itemIds", TableInfo.Column(name = "itemIds", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryPages.put("total", TableInfo.Column(name = "total", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryPages.put("nextCursor", TableInfo.Column(name = "nextCursor", type = "TEXT", notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryPages.put("revision", TableInfo.Column(name = "revision", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryPages.put("v2Available", TableInfo.Column(name = "v2Available", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryPages.put("cachedAt", TableInfo.Column(name = "cachedAt", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysLibraryPages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesLibraryPages: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoLibraryPages: TableInfo = TableInfo("library_pages", _columnsLibraryPages, _foreignKeysLibraryPages, _indicesLibraryPages)
                val _existingLibraryPages: TableInfo = TableInfo.read(connection, "library_pages")
                if (!_infoLibraryPages.equals(_existingLibraryPages))  {
                    return RoomOpenDelegate.ValidationResult(
                        isValid = false,
                        expectedFoundMsg = """
                            |library_pages(com.sysano.loader.data.cache.CachedLibraryPage).
                            | Expected:
                            |""".trimMargin() + _infoLibraryPages + """
                            |
                            | Found:
                            |""".trimMargin() + _existingLibraryPages)
                }
                // library_media is keyed by url, so the same URL cannot be stored twice under
                // different listings. listingId, sha256, width and height are all required.
                val _columnsLibraryMedia: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsLibraryMedia.put("url", TableInfo.Column(name = "url", type = "TEXT", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryMedia.put("listingId", TableInfo.Column(name = "listingId", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryMedia.put("sha256", TableInfo.Column(name = "sha256", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryMedia.put("width", TableInfo.Column(name = "width", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryMedia.put("height", TableInfo.Column(name = "height", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLibraryMedia.put("cachedAt", TableInfo.Column(name = "cachedAt", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysLibraryMedia: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesLibraryMedia: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoLibraryMedia: TableInfo = TableInfo("library_media", _columnsLibraryMedia, _foreignKeysLibraryMedia, _indicesLibraryMedia)
                val _existingLibraryMedia: TableInfo = TableInfo.read(connection, "library_media")
                if (!_infoLibraryMedia.equals(_existingLibraryMedia))  {
                    return RoomOpenDelegate.ValidationResult(
                        isValid = false,
                        expectedFoundMsg = """
                            |library_media(com.sysano.loader.data.cache.CachedLibraryMedia).
                            | Expected:
                            |""".trimMargin() + _infoLibraryMedia + """
                            |
                            | Found:
                            |""".trimMargin() + _existingLibraryMedia)
                }
                // Ten columns are expected. likePending and savePending are the only ones with
                // notNull false, matching the nullable INTEGER columns in createAllTables.
                val _columnsListingInteractions: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsListingInteractions.put("key", TableInfo.Column(name = "key", type = "TEXT", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsListingInteractions.put("accountId", TableInfo.Column(name = "accountId", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsListingInteractions.put("listingId", TableInfo.Column(name = "listingId", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsListingInteractions.put("liked", TableInfo.Column(name = "liked", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsListingInteractions.put("saved", TableInfo.Column(name = "saved", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsListingInteractions.put("likePending", TableInfo.Column(name = "likePending", type = "INTEGER", notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsListingInteractions.put("savePending", TableInfo.Column(name = "savePending", type = "INTEGER", notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsListingInteractions.put("likeVersion", TableInfo.Column(name = "likeVersion", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsListingInteractions.put("saveVersion", TableInfo.Column(name = "saveVersion", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsListingInteractions.put("updatedAt", TableInfo.Column(name = "updatedAt", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysListingInteractions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesListingInteractions: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoListingInteractions: TableInfo = TableInfo("listing_interactions", _columnsListingInteractions, _foreignKeysListingInteractions, _indicesListingInteractions)
                val _existingListingInteractions: TableInfo = TableInfo.read(connection, "listing_interactions")
                if (!_infoListingInteractions.equals(_existingListingInteractions))  {
                    return RoomOpenDelegate.ValidationResult(
                        isValid = false,
                        expectedFoundMsg = """
                            |listing_interactions(com.sysano.loader.data.cache.CachedListingInteraction).
                            | Expected:
                            |""".trimMargin() + _infoListingInteractions + """
                            |
                            | Found:
                            |""".trimMargin() + _existingListingInteractions)
                }
                // local_configs is checked last, so passing it means every table matched.
                val _columnsLocalConfigs: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsLocalConfigs.put("key", TableInfo.Column(name = "key", type = "TEXT", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLocalConfigs.put("payload", TableInfo.Column(name = "payload", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columnsLocalConfigs.put("cachedAt", TableInfo.Column(name = "cachedAt", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysLocalConfigs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesLocalConfigs: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoLocalConfigs: TableInfo = TableInfo("local_configs", _columnsLocalConfigs, _foreignKeysLocalConfigs, _indicesLocalConfigs)
                val _existingLocalConfigs: TableInfo = TableInfo.read(connection, "local_configs")
                if (!_infoLocalConfigs.equals(_existingLocalConfigs))  {
                    return RoomOpenDelegate.ValidationResult(
                        isValid = false,
                        expectedFoundMsg = """
                            |local_configs(com.sysano.loader.data.cache.CachedLocalConfig).
                            | Expected:
                            |""".trimMargin() + _infoLocalConfigs + """
                            |
                            | Found:
                            |""".trimMargin() + _existingLocalConfigs)
                }
                // Reached only when all seven comparisons matched, so no message is needed.
                return RoomOpenDelegate.ValidationResult(
                    isValid = true,
                    expectedFoundMsg = null)
            }
        }
        return _openDelegate
    }

    /**
     * Lists the tables whose writes are tracked. Observers can only watch names in this list, and
     * it must stay in step with createAllTables.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        // Both maps stay empty because no table is an FTS shadow of another and no view is
        // declared. A write to a table therefore notifies only observers of that table's own name.
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "market_listings", "market_queries", "library_items", "library_pages", "library_media", "listing_interactions", "local_configs")
    }

    /**
     * Deletes the rows of all seven tables through performClear but keeps their definitions and
     * room_master_table, which is not listed. As with Room's clears in general, it must not run on
     * the main thread.
     */
    public override fun clearAllTables() {
        // false tells performClear there are no foreign keys to work around while deleting.
        super.performClear(false, "market_listings", "market_queries", "library_items", "library_pages", "library_media", "listing_interactions", "local_configs")
    }

    /**
     * Maps each DAO interface to the converter classes its implementation needs, so Room can
     * check, when the database is built, that every required converter was supplied.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // MarketCacheDao_Impl exposes its list as a property, while the other three use a getter;
        // each list is stored under the matching interface key.
        _typeConvertersMap.put(MarketCacheDao::class, MarketCacheDao_Impl.requiredConverters)
        _typeConvertersMap.put(LibraryCacheDao::class, LibraryCacheDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(InteractionCacheDao::class, InteractionCacheDao_Impl.getRequiredConverters())
        _typeConvertersMap.put(LocalConfigCacheDao::class, LocalConfigCacheDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration specs are needed, so the set is empty.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    /**
     * No automatic migrations exist. Moving an older file to version 3 therefore depends on
     * migrations given to the database builder, or on a destructive fallback that calls
     * dropAllTables and then createAllTables.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Returns the single lazily created MarketCacheDao; libraryCache, interactionCache and
     * localConfigCache below follow the same pattern with their own lazy fields.
     */
    public override fun marketCache(): MarketCacheDao = _marketCacheDao.value

    public override fun libraryCache(): LibraryCacheDao = _libraryCacheDao.value

    public override fun interactionCache(): InteractionCacheDao = _interactionCacheDao.value

    public override fun localConfigCache(): LocalConfigCacheDao = _localConfigCacheDao.value
}

/*
 * Opens SysanoDatabase by name with both migrations and exercises every cache DAO on a fresh file.
 * It also opens a hand-built version 1 file to check that the migrations keep its rows and add the
 * later tables. The file is closed and deleted after each test, so every test starts without one.
 */
package com.sysano.loader.data.cache

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SysanoDatabaseTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Nullable so that close() can run even if a test never opened the database.
     */
    private var database: SysanoDatabase? = null

    // Built the way AppContainer builds it: the generated-by-hand _Impl is found by name.
    private fun open(): SysanoDatabase =
        Room.databaseBuilder(context, SysanoDatabase::class.java, NAME)
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
            .build()
            .also { database = it }

    @After
    fun close() {
        database?.close()
        // Deleting the file keeps the next test from opening an existing database; the migration
        // test needs to create its own version 1 file.
        context.deleteDatabase(NAME)
    }

    @Test
    fun freshDatabaseStoresAndReadsEveryCache() = runBlocking {
        val db = open()
        val now = System.currentTimeMillis()
        db.marketCache().replaceQuery(
            CachedQuery("q", "[\"a\",\"b\"]", now),
            listOf(CachedListing("a", "{}", now), CachedListing("b", "{}", now)),
        )
        assertEquals("[\"a\",\"b\"]", db.marketCache().query("q")?.listingIds)
        // Asking for a, b and c returns only the two stored rows; a missing id is simply absent.
        assertEquals(setOf("a", "b"), db.marketCache().listings(listOf("a", "b", "c")).map { it.id }.toSet())

        db.libraryCache().replacePage(
            CachedLibraryPage("acc|saved", "[\"acc|1\"]", 1, null, 7, true, now),
            listOf(CachedLibraryItem("acc|1", null, "{}", now)),
            listOf(CachedLibraryMedia("https://m/1.png", "l1", "00", 10, 20, now)),
        )
        // The whole page row reads back equal, including its null field and the boolean.
        assertEquals(CachedLibraryPage("acc|saved", "[\"acc|1\"]", 1, null, 7, true, now), db.libraryCache().page("acc|saved"))
        // A library item stored with a null listingId reads back as null.
        assertNull(db.libraryCache().items(listOf("acc|1")).single().listingId)
        assertEquals(20, db.libraryCache().media("l1").single().height)

        val interaction = CachedListingInteraction("acc:l1", "acc", "l1", true, false, true, null, 1, 0, now)
        db.interactionCache().upsert(interaction)
        // Same key "acc:l1", so the second upsert replaces the first; with likePending set to null
        // the row no longer counts as pending.
        db.interactionCache().upsert(interaction.copy(liked = false, likePending = null))
        assertEquals(false, db.interactionCache().interaction("acc", "l1")?.liked)
        assertEquals(emptyList<CachedListingInteraction>(), db.interactionCache().pending("acc"))

        db.localConfigCache().replace(listOf(CachedLocalConfig("skin:1", "{}", now)))
        // replace drops earlier rows, so skin:1 is gone; all() returns skin:3 before theme:2, not
        // in insert order.
        db.localConfigCache().replace(listOf(CachedLocalConfig("theme:2", "{}", now), CachedLocalConfig("skin:3", "{}", now)))
        assertEquals(listOf("skin:3", "theme:2"), db.localConfigCache().all().map { it.key })
    }

    @Test
    fun versionOneFileMigratesAndKeepsItsListings() = runBlocking {
        val file = context.getDatabasePath(NAME).apply { parentFile?.mkdirs() }
        // Builds only the two market tables of version 1 and one listing row.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE `market_listings` (`id` TEXT NOT NULL, `payload` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            old.execSQL("CREATE TABLE `market_queries` (`queryKey` TEXT NOT NULL, `listingIds` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`queryKey`))")
            old.execSQL("INSERT INTO market_listings VALUES ('kept', '{}', ${System.currentTimeMillis()})")
            // With user_version 1, opening through Room runs MIGRATION_1_2 and then MIGRATION_2_3.
            old.version = 1
        }
        val db = open()
        assertEquals("kept", db.marketCache().listing("kept")?.id)
        // The upsert succeeding shows the migrations created the interaction table.
        db.interactionCache().upsert(CachedListingInteraction("acc:l1", "acc", "l1", true, false, null, null, 0, 0, 0))
        assertEquals(true, db.interactionCache().interaction("acc", "l1")?.liked)
    }

    private companion object {
        /**
         * The same file name that TestBackend opens and deletes.
         */
        const val NAME = "sysano-public-cache.db"
    }
}

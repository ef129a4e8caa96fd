package com.sysano.loader.data.config

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.bridge.BridgeSessionStore
import com.sysano.loader.data.cache.SysanoDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.overlay.OverlayStub

// The repository reads the overlay's OUTBOX through the root shell (libsu stand-in, sh on this
// machine) at the device path, so the overlay stand-in keeps its files there.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalConfigRepositoryTest {
    private val root = File(OverlayStub.DEFAULT_ROOT).also { it.deleteRecursively() }
    private val key = "5a".repeat(32)
    private val overlay = OverlayStub.start(key, root)
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Application>(),
        SysanoDatabase::class.java,
    ).build()
    private val repository = LocalConfigRepository(database.localConfigCache(), json)

    @After
    fun tearDown() {
        BridgeSessionStore.clear()
        overlay.close()
        database.close()
        root.deleteRecursively()
    }

    @Test
    fun configsAreListedCachedAndOneIsExportedThroughTheRootShell() = runBlocking {
        val skin = """{"id":"desert-set","kind":"skinConfig","name":"Desert set","schemaVersion":2,""" +
            """"replacements":[{"slotIndex":4,"weaponId":7,"newSkinId":70},{"slotIndex":5,"weaponId":8,"newSkinId":80}]}"""
        File(root, "library/skins").mkdirs()
        File(root, "library/skins/desert-set.json").writeText(skin)
        BridgeSessionStore.activate(overlay.port, key)

        val catalog = repository.list()
        assertTrue(catalog.bridgeAvailable)
        assertFalse(catalog.fromCache)
        val summary = catalog.items.single()
        assertEquals(LocalConfigSummary("desert-set", "skin", "Desert set", 2, replacementCount = 2), summary)

        val exported = repository.export(summary)
        assertEquals(skin, exported.json)
        assertEquals(emptyList<ExportedLocalMedia>(), exported.requiredMedia)
        // The exported files and their manifest are removed from OUTBOX once read.
        assertEquals(emptyList<String>(), File(root, "outbox").list().orEmpty().toList())

        // With the overlay gone, the last list comes from the cache.
        BridgeSessionStore.clear()
        val cached = repository.list()
        assertEquals(listOf(summary), cached.items)
        assertTrue(cached.fromCache)
        assertFalse(cached.bridgeAvailable)
    }

    @Test
    fun exportWithoutARunningOverlayEndsInTheRepositorysError() = runBlocking {
        try {
            repository.export(LocalConfigSummary("desert-set", "skin", "Desert set", 2))
            fail("exported without a bridge session")
        } catch (error: LocalConfigException) {
            assertEquals("Сначала запустите SysaNo во вкладке DLC", error.message)
        }
    }
}

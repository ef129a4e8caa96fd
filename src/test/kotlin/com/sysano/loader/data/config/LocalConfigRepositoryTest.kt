/*
 * Tests LocalConfigRepository against an OverlayStub serving the shared device folder held by
 * DeviceBridgeRoot, with its cache in an in-memory Room database. Field initializers take the
 * folder's lock and start the overlay. Each test writes library files first and only then
 * activates BridgeSessionStore with the overlay's port and key, so the repository finds a running
 * overlay. tearDown undoes this in reverse: it clears the global session, closes the overlay and
 * the database, and releases the folder lock last.
 */
package com.sysano.loader.data.config

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.bridge.BridgeSessionStore
import com.sysano.loader.bridge.DeviceBridgeRoot
import com.sysano.loader.data.cache.SysanoDatabase
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import javax.imageio.ImageIO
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
    /**
     * Blocks until no other run on this machine holds the folder's lock file, then starts from an
     * emptied folder.
     */
    private val bridgeRoot = DeviceBridgeRoot()
    private val root = bridgeRoot.dir
    /**
     * A 64-character hex key given to both the overlay and the session store.
     */
    private val key = "5a".repeat(32)
    private val overlay = OverlayStub.start(key, root)
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    /**
     * In memory, so nothing is cached across tests; the cache fallback is seen only within one
     * test.
     */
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
        bridgeRoot.close()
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
        // The kind skinConfig is listed as "skin"; replacementCount 2 comes from the two
        // replacement entries.
        assertEquals(LocalConfigSummary("desert-set", "skin", "Desert set", 2, replacementCount = 2), summary)

        val exported = repository.export(summary)
        // The export returns the file's JSON text exactly as written.
        assertEquals(skin, exported.json)
        // A skin lists no media to export.
        assertEquals(emptyList<ExportedLocalMedia>(), exported.requiredMedia)
        // The exported files and their manifest are removed from OUTBOX once read.
        assertEquals(emptyList<String>(), File(root, "outbox").list().orEmpty().toList())

        // With the overlay gone, the last list comes from the cache.
        BridgeSessionStore.clear()
        // The session is cleared, so list falls back to the rows the earlier list call cached.
        val cached = repository.list()
        assertEquals(listOf(summary), cached.items)
        assertTrue(cached.fromCache)
        assertFalse(cached.bridgeAvailable)
    }

    @Test
    fun aThemeIsExportedWithItsBackgroundImage() = runBlocking {
        // A blank 96 by 64 PNG encoded in memory.
        val image = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "png", it) }
            .toByteArray()
        // Lowercase hex, two digits per byte, written into the theme as the background's sha256 so
        // that it matches the file's bytes.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        File(root, "library/media").mkdirs()
        // The name matches the theme's assetFile, dusk-bg.png.
        File(root, "library/media/dusk-bg.png").writeBytes(image)
        File(root, "library/themes").mkdirs()
        File(root, "library/themes/dusk-theme.json").writeText(
            """{"id":"dusk-theme","kind":"themePackage","name":"Dusk","schemaVersion":1,"updatedAt":"2026-03-01T10:00:00Z",""" +
                """"appearance":{"background":{"assetFile":"dusk-bg.png","enabled":true,"mime":"image/png","sha256":"$sha256"}},""" +
                """"tabImages":[]}""",
        )
        BridgeSessionStore.activate(overlay.port, key)

        val summary = repository.list().items.single()
        assertEquals("theme", summary.kind)
        assertTrue(summary.hasBackground)
        val exported = repository.export(summary)

        val media = exported.requiredMedia.single()
        // The background is exported with asset id "background", its declared mime type, and the
        // width and height read from the image.
        assertEquals(listOf("background", "image/png", 96, 64), listOf(media.assetId, media.mimeType, media.width, media.height))
        // The Base64 payload decodes back to the exact file bytes.
        assertTrue(image.contentEquals(Base64.getDecoder().decode(media.dataBase64)))
        assertEquals(null, exported.sourceSummary)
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

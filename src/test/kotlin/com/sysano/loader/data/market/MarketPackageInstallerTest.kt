package com.sysano.loader.data.market

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.bridge.DeviceOverlay
import com.sysano.loader.data.network.PublicMarketApi
import com.sysano.loader.data.network.RcFallbackInterceptor
import com.sysano.loader.data.release.ReleaseVerificationException
import com.sysano.loader.data.release.ReleaseVerifier
import com.sysano.loader.data.TestBackend
import com.sysano.loader.data.config.ExportedLocalMedia
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.api.ApiStandIn

/**
 * Listings and package files come from the API stand-in over HTTPS on the app's own hosts; the
 * overlay stand-in answers the bridge and keeps its folders at the device path that the installer
 * copies to through the root shell (libsu stand-in).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MarketPackageInstallerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; isLenient = false }
    private val standIn = ApiStandIn().start()
    private val overlay = DeviceOverlay("3c".repeat(32))
    /**
     * Every path the assertions read, such as state/active-skin.json or library/themes, is
     * relative to this folder.
     */
    private val root = overlay.root
    private val http = OkHttpClient()
    /**
     * The base URL is the RC origin, and the client's interceptor is given both the RC and the
     * fallback origins, so listing requests go out the way the app sends them.
     */
    private val market = Retrofit.Builder()
        .baseUrl("https://api-rc.example/".toHttpUrl())
        .client(http.newBuilder().addInterceptor(RcFallbackInterceptor("https://api-rc.example", "https://api-fallback.example")).build())
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(PublicMarketApi::class.java)

    // The stand-in signs with its own key; the same classes are built with it as a test key.
    private val installer = MarketPackageInstaller(context, http, json, ReleaseVerifier(mapOf(MARKET_KEY_ID to standIn.signingPublicKey)))

    @After
    fun tearDown() {
        overlay.close()
        standIn.stop()
    }

    @Test
    fun aSkinGoesFromDownloadToAConfirmedReceipt() = runBlocking {
        // Red Line replaces the weapons in inventory slots 13 and 15.
        File(root, "inventory.json").writeText("""{"slots":[13,15]}""")
        // Collects each phase in the order the installer reports it.
        val phases = mutableListOf<MarketApplyPhase>()

        // The response wraps the listing; apply takes the inner listing and the phase callback.
        val result = installer.apply(market.listing("lst_red_line").listing) { phases += it }

        // The installed id is the listing id prefixed with "market-", here "market-lst_red_line";
        // the kind comes from the package.
        assertEquals(MarketApplyResult("market-lst_red_line", "skin", optionalMediaSkipped = false), result)
        // The callback must report every MarketApplyPhase entry once, in declaration order; a
        // skipped, repeated or reordered phase makes the lists differ.
        assertEquals(MarketApplyPhase.entries.toList(), phases)
        val active = json.parseToJsonElement(File(root, "state/active-skin.json").readText()).jsonObject
        assertEquals("market-lst_red_line", active.getValue("id").jsonPrimitive.content)
        // The applied slots are the ones written to inventory.json above, in the same order.
        assertEquals("[13,15]", active.getValue("appliedSlots").toString())
        // What was copied to the inbox is cleaned up once applied.
        assertEquals(emptyList<String>(), File(root, "inbox").list().orEmpty().toList())
    }

    @Test
    fun aThemeIsStoredAndConfirmedAsTheActiveTheme() = runBlocking {
        // The phases are not checked here, so the callback does nothing.
        val result = installer.apply(market.listing("thm_obsidian").listing) {}

        assertEquals(MarketApplyResult("market-thm_obsidian", "theme", optionalMediaSkipped = false), result)
        // A theme is stored as a file in the library, named by the installed id, and the
        // active-theme state file then points at that id.
        assertTrue(File(root, "library/themes/market-thm_obsidian.json").isFile)
        val active = json.parseToJsonElement(File(root, "state/active-theme.json").readText()).jsonObject
        assertEquals("market-thm_obsidian", active.getValue("id").jsonPrimitive.content)
    }

    @Test
    fun aPublishedThemeBringsItsTabImageAndAnImageThatFailsItsCheckIsSkipped() = runBlocking {
        // use closes the backend even if an assertion throws.
        TestBackend(context, standIn.httpBaseUrl).use { backend ->
            backend.signIn(standIn, telegramId = 1003)
            val published = MarketRepository(backend.api, backend.publicApi, backend.database.marketCache(), json).publish(
                PublishDraft(
                    packageJson = TABBED_THEME,
                    title = "Tabbed",
                    description = "A theme with an inventory tab image",
                    tags = listOf("dark"),
                    listingClass = "auto",
                    // The theme's image goes out as the UI sends an exported theme's media.
                    media = composePublishMedia(listOf(ExportedLocalMedia("tab-inv", "image/png", 96, 64, Base64.getEncoder().encodeToString(PNG))), null, emptyList()),
                    idempotencyKey = newPublishIdempotencyKey(),
                ),
            )
            // The published listing is read back through the public client, so apply gets the same
            // shape a browsing user would.
            val listing = market.listing(published.id).listing

            val applied = installer.apply(listing) {}
            assertEquals(MarketApplyResult("market-${listing.id}", "theme", optionalMediaSkipped = false), applied)
            // The stored image must be byte for byte the PNG that was published.
            assertTrue(PNG.contentEquals(File(root, "library/media/market-${listing.id}-tab-0.png").readBytes()))

            // A downloaded image that does not match its listed SHA-256 is left out; the theme still goes in.
            val cover = listing.media.cover!!
            // Only the cover's listed digest changes; the package and its signature are untouched,
            // so apply still succeeds and reports the skipped optional media.
            val tampered = listing.copy(media = listing.media.copy(cover = cover.copy(sha256 = "0".repeat(64))))
            assertEquals(true, installer.apply(tampered) {}.optionalMediaSkipped)
            val stored = json.parseToJsonElement(File(root, "library/themes/market-${listing.id}.json").readText()).jsonObject
            // Once the cover fails its check, the stored theme keeps an empty tabImages array.
            assertEquals("[]", stored.getValue("tabImages").toString())
        }
    }

    @Test
    fun aForeignSignatureAWrongSizeANewerLoaderAndABridgeRefusalEndInTheAppsOwnErrors() {
        // Fetched once; each case below changes one field of a copy.
        val listing = runBlocking { market.listing("lst_red_line").listing }

        // The app's pinned market key refuses the stand-in's signature.
        val pinned = MarketPackageInstaller(context, http, json, ReleaseVerifier(mapOf(MARKET_KEY_ID to PINNED_MARKET_KEY)))
        val foreign = assertThrows(ReleaseVerificationException::class.java) { runBlocking { pinned.apply(listing) {} } }
        assertEquals("Market package signature is invalid", foreign.message)

        val descriptor = listing.packageInfo!!
        val resized = listing.copy(packageInfo = descriptor.copy(sizeBytes = descriptor.sizeBytes + 1))
        val size = assertThrows(MarketApplyException::class.java) { runBlocking { installer.apply(resized) {} } }
        assertEquals("Размер загруженного пакета не совпадает", size.message)

        // A listing for a newer Loader is refused before anything is downloaded.
        val newer = listing.copy(compatibility = listing.compatibility!!.copy(loaderVersionMin = "2.1.0"))
        val outdated = assertThrows(MarketApplyException::class.java) { runBlocking { installer.apply(newer) {} } }
        assertEquals("Для этой публикации нужна более новая версия SysaNo Loader", outdated.message)

        // No inventory.json: the overlay refuses the preflight while the game's inventory is closed.
        val refused = assertThrows(MarketApplyException::class.java) { runBlocking { installer.apply(listing) {} } }
        assertEquals("Откройте инвентарь Standoff 2 и повторите применение", refused.message)
    }

    private companion object {
        /**
         * The key id under which each verifier map holds its key; the two installers differ only
         * in the key.
         */
        const val MARKET_KEY_ID = "market-2026-01"
        /**
         * A blank 96×64 RGB image encoded as PNG once per class; its size matches the width and
         * height given with the published media.
         */
        val PNG: ByteArray = ByteArrayOutputStream()
            .also { ImageIO.write(BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "png", it) }
            .toByteArray()
        /**
         * Its single tabImages entry names asset "tab-inv", the same id given to the published
         * image, which ties the PNG to the inventory tab.
         */
        val TABBED_THEME = """
            {"schemaVersion":1,"id":"thm_tabbed","title":"Tabbed","author":{"id":"u_kira","displayName":"Kira"},
             "palette":{"background":"#0B0B0FFF","surface":"#1A1A22FF","surfaceRaised":"#24242EFF","text":"#F5F5F7FF",
               "textMuted":"#9A9AA5FF","accent":"#FF4FA3FF","warning":"#FFC107FF","danger":"#FF5252FF","border":"#33333DFF"},
             "layout":{"navigation":"top","density":"comfortable","cornerRadius":12,"panelGap":8},
             "effects":{"windowOpacity":0.95,"panelOpacity":0.9,"shadowOpacity":0.3,"glowIntensity":0.4,"blurStrength":6},
             "rarityColors":{"common":"#B0B0B0FF","uncommon":"#82D4F2FF","rare":"#4B69FFFF","epic":"#8847FFFF",
               "legendary":"#D32EE6FF","arcane":"#EB4B4BFF"},
             "tabImages":[{"tabId":"inventory","assetId":"tab-inv"}]}
        """.trimIndent()
        const val PINNED_MARKET_KEY = "MCowBQYDK2VwAyEAOEcS1NgPeY22bP0d1upgJKYOfcFoPZtidscLGzTtlPI="
    }
}

package com.sysano.loader.data.market

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.bridge.BridgeSessionStore
import com.sysano.loader.data.network.PublicMarketApi
import com.sysano.loader.data.network.RcFallbackInterceptor
import com.sysano.loader.data.release.ReleaseVerificationException
import com.sysano.loader.data.release.ReleaseVerifier
import java.io.File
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
import stubs.overlay.OverlayStub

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
    private val root = File(OverlayStub.DEFAULT_ROOT).also { it.deleteRecursively(); it.mkdirs() }
    private val key = "3c".repeat(32)
    private val overlay = OverlayStub.start(key, root).also { BridgeSessionStore.activate(it.port, key) }
    private val http = OkHttpClient()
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
        BridgeSessionStore.clear()
        overlay.close()
        standIn.stop()
        root.deleteRecursively()
    }

    @Test
    fun aSkinGoesFromDownloadToAConfirmedReceipt() = runBlocking {
        // Red Line replaces the weapons in inventory slots 13 and 15.
        File(root, "inventory.json").writeText("""{"slots":[13,15]}""")
        val phases = mutableListOf<MarketApplyPhase>()

        val result = installer.apply(market.listing("lst_red_line").listing) { phases += it }

        assertEquals(MarketApplyResult("market-lst_red_line", "skin", optionalMediaSkipped = false), result)
        assertEquals(MarketApplyPhase.entries.toList(), phases)
        val active = json.parseToJsonElement(File(root, "state/active-skin.json").readText()).jsonObject
        assertEquals("market-lst_red_line", active.getValue("id").jsonPrimitive.content)
        assertEquals("[13,15]", active.getValue("appliedSlots").toString())
        // What was copied to the inbox is cleaned up once applied.
        assertEquals(emptyList<String>(), File(root, "inbox").list().orEmpty().toList())
    }

    @Test
    fun aThemeIsStoredAndConfirmedAsTheActiveTheme() = runBlocking {
        val result = installer.apply(market.listing("thm_obsidian").listing) {}

        assertEquals(MarketApplyResult("market-thm_obsidian", "theme", optionalMediaSkipped = false), result)
        assertTrue(File(root, "library/themes/market-thm_obsidian.json").isFile)
        val active = json.parseToJsonElement(File(root, "state/active-theme.json").readText()).jsonObject
        assertEquals("market-thm_obsidian", active.getValue("id").jsonPrimitive.content)
    }

    @Test
    fun aForeignSignatureAWrongSizeAndABridgeRefusalEndInTheAppsOwnErrors() {
        val listing = runBlocking { market.listing("lst_red_line").listing }

        // The app's pinned market key refuses the stand-in's signature.
        val pinned = MarketPackageInstaller(context, http, json, ReleaseVerifier(mapOf(MARKET_KEY_ID to PINNED_MARKET_KEY)))
        val foreign = assertThrows(ReleaseVerificationException::class.java) { runBlocking { pinned.apply(listing) {} } }
        assertEquals("Market package signature is invalid", foreign.message)

        val descriptor = listing.packageInfo!!
        val resized = listing.copy(packageInfo = descriptor.copy(sizeBytes = descriptor.sizeBytes + 1))
        val size = assertThrows(MarketApplyException::class.java) { runBlocking { installer.apply(resized) {} } }
        assertEquals("Размер загруженного пакета не совпадает", size.message)

        // No inventory.json: the overlay refuses the preflight while the game's inventory is closed.
        val refused = assertThrows(MarketApplyException::class.java) { runBlocking { installer.apply(listing) {} } }
        assertEquals("Откройте инвентарь Standoff 2 и повторите применение", refused.message)
    }

    private companion object {
        const val MARKET_KEY_ID = "market-2026-01"
        const val PINNED_MARKET_KEY = "MCowBQYDK2VwAyEAOEcS1NgPeY22bP0d1upgJKYOfcFoPZtidscLGzTtlPI="
    }
}

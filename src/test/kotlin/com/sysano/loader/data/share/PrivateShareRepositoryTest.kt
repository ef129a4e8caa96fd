/*
 * Runs a private share end to end under Robolectric. ApiStandIn issues a share link and signs its
 * package. PrivateShareRepository exchanges and verifies it through SysanoApi, and applying it
 * writes files under the DeviceOverlay's root. One ReleaseVerifier, holding a single market key,
 * is shared by the repository and its MarketPackageInstaller. The first test uses ApiStandIn's
 * public key there and expects the skin to be applied. The second uses another key and expects
 * preparation to fail.
 */
package com.sysano.loader.data.share

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.bridge.DeviceOverlay
import com.sysano.loader.data.auth.TokenVault
import com.sysano.loader.data.market.MarketApplyResult
import com.sysano.loader.data.market.MarketPackageInstaller
import com.sysano.loader.data.network.RcFallbackInterceptor
import com.sysano.loader.data.network.SysanoApi
import com.sysano.loader.data.release.ReleaseVerificationException
import com.sysano.loader.data.release.ReleaseVerifier
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.api.ApiStandIn

/** A share link from the API stand-in, opened and applied through the overlay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrivateShareRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; isLenient = false }
    /**
     * Started when the test instance is built and stopped in tearDown.
     */
    private val standIn = ApiStandIn().start()
    private val overlay = DeviceOverlay("7e".repeat(32))
    /**
     * Files the tests write or check all sit under this directory.
     */
    private val root = overlay.root
    private val http = OkHttpClient()
    /**
     * API calls go through RcFallbackInterceptor, while the installer gets the plain client
     * without it.
     */
    private val api = SysanoApi(
        "https://api-rc.example",
        http.newBuilder().addInterceptor(RcFallbackInterceptor("https://api-rc.example", "https://api-fallback.example")).build(),
        json,
        TokenVault(context, json),
    )

    /**
     * The key is filed under one key ID, and both the repository and the installer check against
     * it.
     */
    private fun repository(marketKey: String): PrivateShareRepository {
        // The stand-in signs with its own key; the same classes are built with it as a test key.
        val verifier = ReleaseVerifier(mapOf("market-2026-01" to marketKey))
        return PrivateShareRepository(api, json, verifier, MarketPackageInstaller(context, http, json, verifier))
    }

    @After
    fun tearDown() {
        // The overlay is closed and the server stopped after every test, whether it passed or
        // failed.
        overlay.close()
        standIn.stop()
    }

    @Test
    fun aShareIsExchangedRedeemedVerifiedAndApplied() = runBlocking {
        // Inventory slot 21 is the slot named as the source of SKIN's only replacement.
        File(root, "inventory.json").writeText("""{"slots":[21]}""")
        val link = standIn.createPrivateShare(SKIN)
        val repository = repository(standIn.signingPublicKey)

        val prepared = repository.prepareShare(link.shareId, link.secret)
        // The summary is built from the package's type, title and description, with an empty list
        // last.
        assertEquals(PrivateShareSummary("skin", "Night shift", "One rifle for the night.", emptyList()), prepared.summary)
        // The empty lambda ignores whatever the apply step passes to it.
        val result = repository.apply(prepared) {}

        assertTrue(result.packageId.startsWith("private-"))
        // Apart from the generated packageId, the result is fully fixed: type skin, and no
        // optional media skipped.
        assertEquals(MarketApplyResult(result.packageId, "skin", optionalMediaSkipped = false), result)
        // Applying stores the package under library/skins and names it in state/active-skin.json.
        assertTrue(File(root, "library/skins/${result.packageId}.json").isFile)
        assertTrue(File(root, "state/active-skin.json").readText().contains(result.packageId))
    }

    @Test
    fun aPackageNotSignedWithThePinnedKeyIsRefusedBeforeItIsPrepared() {
        val link = standIn.createPrivateShare(SKIN)
        // A valid-looking public key that is not ApiStandIn's signing key.
        val repository = repository("MCowBQYDK2VwAyEAOEcS1NgPeY22bP0d1upgJKYOfcFoPZtidscLGzTtlPI=")

        val refused = assertThrows(ReleaseVerificationException::class.java) {
            runBlocking { repository.prepareShare(link.shareId, link.secret) }
        }
        // The message is compared exactly. It also shows that the refusal happens in prepareShare,
        // before any apply.
        assertEquals("Private package signature is invalid", refused.message)
    }

    private companion object {
        /**
         * A schema-2 config with one weapon replacement. trimIndent removes the leading
         * indentation before it is sent.
         */
        val SKIN = """
            {"schemaVersion":2,"id":"cfg_night","title":"Night shift","description":"One rifle for the night.",
             "createdAt":"2026-03-01T10:00:00Z","updatedAt":"2026-03-01T10:00:00Z",
             "game":{"id":"standoff2","build":"0.30.1","minimumOverlayVersion":"2.0.0"},
             "author":{"id":"u_kira","displayName":"Kira"},
             "replacements":[{"replacementId":"rep1","source":{"inventorySlotId":21,"itemId":4,"type":"weapon"},
               "target":{"itemId":4,"skinId":105}}]}
        """.trimIndent()
    }
}

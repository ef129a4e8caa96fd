/*
 * Builds the client stack the way the app does: one Json, OkHttp with the RC fallback and a
 * response size cap, SysanoApi with a token vault, a Retrofit public client and a Room cache
 * joined into a MarketRepository. It then signs in by polling, lists filtered skins and likes one.
 * The calls must run in that order, because setLike and me need the session that the exchange
 * stores. stop closes the database and deletes its file, so a later run does not start with cached
 * rows.
 */
package com.sysano.loader.data.market

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.data.auth.TokenVault
import com.sysano.loader.data.cache.MIGRATION_1_2
import com.sysano.loader.data.cache.MIGRATION_2_3
import com.sysano.loader.data.cache.SysanoDatabase
import com.sysano.loader.data.network.PublicMarketApi
import com.sysano.loader.data.network.RcFallbackInterceptor
import com.sysano.loader.data.network.ResponseSizeLimitInterceptor
import com.sysano.loader.data.network.SysanoApi
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import stubs.api.ApiStandIn

/** Sign-in and the market over HTTPS to the app's own hosts, answered by the API stand-in (stubs/api). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MarketStandInTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val standIn = ApiStandIn().start()

    // Json, clients, API and cache as AppContainer joins them.
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; isLenient = false }
    private val http = OkHttpClient.Builder()
        .addInterceptor(RcFallbackInterceptor("https://api-rc.example", "https://api-fallback.example"))
        .addInterceptor(ResponseSizeLimitInterceptor(8L * 1024L * 1024L))
        .build()
    private val api = SysanoApi("https://api-rc.example", http, json, TokenVault(context, json))
    private val publicApi = Retrofit.Builder()
        .baseUrl("https://api-rc.example/".toHttpUrl())
        .client(http)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(PublicMarketApi::class.java)
    /**
     * A named database file with both migrations, as the app opens it; stop deletes the file after
     * each test.
     */
    private val database = Room.databaseBuilder(context, SysanoDatabase::class.java, "sysano-public-cache.db")
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
        .build()
    private val market = MarketRepository(api, publicApi, database.marketCache(), json)

    @After fun stop() {
        standIn.stop()
        database.close()
        context.deleteDatabase("sysano-public-cache.db")
    }

    @Test fun signsInByPollingThenListsTheMarketAndLikesAListing() = runBlocking {
        val start = api.startAuth("client-instance-01", "Pixel 8")
        // Before the bot approves, a poll only reports pending.
        assertEquals("pending", api.pollAuth().status)
        // The stand-in's bot confirms for Telegram account 1003, the seed's author "Lumen".
        standIn.approveSignIn(start.state, telegramId = 1003)
        // After approval, the poll returns a one-time code, and exchanging it stores the session.
        api.exchangePolledAuth(api.pollAuth().code!!)
        assertEquals("u_lumen", api.currentProfileId())

        // Skins only, only ones with stickers, sorted by skin count from high to low.
        val page = market.list(MarketQuery(type = "skin", stickers = "with", sort = "skinsDesc"))
        assertTrue(!page.fromCache && page.items.isNotEmpty())
        // Every result has stickers, so the total equals the facet count of listings with
        // stickers.
        assertEquals(page.total, page.facets.presence.stickers.with)
        val skinCounts = page.items.map { it.analysis.getValue("skinCount").jsonPrimitive.int }
        // The page is in descending skinCount order when sorting it again changes nothing.
        assertEquals(skinCounts.sortedDescending(), skinCounts)
        assertTrue(page.items.all { it.type == "skin" && it.analysis.getValue("stickers").jsonPrimitive.int > 0 })

        val listing = page.items.first()
        // The like shows up in both places: in the profile's liked ids and as one more like in the
        // listing detail.
        assertTrue(market.setLike(listing.id, true))
        assertEquals(listOf(listing.id), market.me().profile.likedListingIds)
        assertEquals(listing.stats.likes + 1, market.detail(listing.id).listing.stats.likes)
    }
}

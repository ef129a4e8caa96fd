package com.sysano.loader.data.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.data.auth.TokenVault
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.api.ApiStandIn

/** Sign-in and account calls through SysanoApi over HTTPS to the app's own host, answered by the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SysanoApiStandInTest {
    private val standIn = ApiStandIn().start()
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; isLenient = false }
    private val vault = TokenVault(ApplicationProvider.getApplicationContext<Application>(), json)

    // The API client as AppContainer builds it.
    private val api = SysanoApi(
        "https://api-rc.example",
        OkHttpClient.Builder()
            .addInterceptor(RcFallbackInterceptor("https://api-rc.example", "https://api-fallback.example"))
            .addInterceptor(ResponseSizeLimitInterceptor(8L * 1024L * 1024L))
            .build(),
        json,
        vault,
    )

    @After fun stop() = standIn.stop()

    @Test fun signsInByPollingThenListsTheMarketAndKeepsLikes() = runBlocking {
        val start = api.startAuth("client-instance-01", "Pixel 8")
        assertEquals("pending", api.pollAuth().status)
        standIn.approveSignIn(start.state, telegramId = 1003)
        val poll = api.pollAuth()
        assertEquals("approved", poll.status)
        val tokens = api.exchangePolledAuth(poll.code!!)
        // Telegram account 1003 is the seed's author "Lumen": the sign-in lands in that account.
        assertEquals("u_lumen", tokens.profileId)
        assertEquals("u_lumen", api.currentProfileId())

        val market = api.listListings("?q=theme&limit=10")
        assertTrue(market.items.isNotEmpty() && market.items.all { it.type == "theme" })
        val liked = market.items.first().id
        assertTrue(api.setLike(liked, true).liked)
        val me = api.getMe()
        assertEquals(listOf(liked), me.profile.likedListingIds)
        val library = api.getLibraryV2("liked", null, null, "saved_desc", null, 10)
        assertEquals(listOf(liked), library.items.map { it.listingId })
    }
}

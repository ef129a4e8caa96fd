package com.sysano.loader.data.network

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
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

/** The public market calls over HTTPS to the app's own host, answered by the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PublicMarketApiStandInTest {
    private val standIn = ApiStandIn().start()

    @After fun stop() = standIn.stop()

    // Built as AppContainer builds it: same Json settings, fallback interceptor and base URL.
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true; isLenient = false }
    private val api = Retrofit.Builder()
        .baseUrl("https://api-rc.example/".toHttpUrl())
        .client(OkHttpClient.Builder().addInterceptor(RcFallbackInterceptor("https://api-rc.example", "https://api-fallback.example")).build())
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(PublicMarketApi::class.java)

    @Test fun listsFiltersAndPagesTheMarketOverHttps() = runBlocking {
        val first = api.listingsV2(mapOf("type" to "skin", "stickers" to "with", "sort" to "skinsDesc", "limit" to "2"))
        assertEquals(2, first.items.size)
        assertTrue(first.items.all { it.type == "skin" && it.packageInfo!!.downloadUrl.startsWith("https://github.com/") })
        assertTrue(first.items[0].stats.likes >= 0 && first.metrics.verified)
        assertEquals(first.total, first.facets.presence.stickers.with)
        val rest = api.listingsV2(mapOf("type" to "skin", "stickers" to "with", "sort" to "skinsDesc", "limit" to "50", "cursor" to first.nextCursor!!))
        assertEquals(first.total, first.items.size + rest.items.size)
        val skins = (first.items + rest.items).map { (it.analysis["skinCount"].toString()).toInt() }
        assertEquals(skins.sortedDescending(), skins)
    }
}

/*
 * Builds the app's shared object graph once from an application Context: a JSON config, a base
 * OkHttp client and two derived API clients, an image loader, preferences, a token vault, the
 * SysanoApi client, a Retrofit market API, a Room cache database, and the repositories built on
 * them. Property initializers run top to bottom, so each dependency must be declared above the
 * properties that use it. Repositories receive api::currentProfileId as a function, so they read
 * the current profile each time they call it rather than a value fixed at construction.
 */
package com.sysano.loader.data

import android.content.Context
import android.os.Build
import androidx.room.Room
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.sysano.loader.data.auth.TokenVault
import com.sysano.loader.data.cache.MIGRATION_1_2
import com.sysano.loader.data.cache.MIGRATION_2_3
import com.sysano.loader.data.cache.SysanoDatabase
import com.sysano.loader.data.config.LocalConfigRepository
import com.sysano.loader.data.library.ApiLibraryRemote
import com.sysano.loader.data.library.InteractionRemote
import com.sysano.loader.data.library.InteractionRepository
import com.sysano.loader.data.library.LibraryRepository
import com.sysano.loader.data.market.MarketPackageInstaller
import com.sysano.loader.data.market.MarketRepository
import com.sysano.loader.data.network.PublicMarketApi
import com.sysano.loader.data.network.RcFallbackInterceptor
import com.sysano.loader.data.network.ResponseSizeLimitInterceptor
import com.sysano.loader.data.network.SysanoApi
import com.sysano.loader.data.network.ListingInteractionState
import com.sysano.loader.data.network.SaveResponse
import com.sysano.loader.data.release.ReleaseRepository
import com.sysano.loader.data.release.ReleaseVerifier
import com.sysano.loader.data.runtime.AccountRuntimeRepository
import com.sysano.loader.data.runtime.ApiRuntimeRemote
import com.sysano.loader.data.runtime.PreferencesRuntimeClientIdentity
import com.sysano.loader.data.runtime.PreferencesRuntimeStateStorage
import com.sysano.loader.data.share.PrivateShareRepository
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

@OptIn(ExperimentalSerializationApi::class)
class AppContainer(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Trimming slashes and then appending one leaves exactly one trailing slash, which Retrofit
     * requires of a base URL; toHttpUrl and require both throw IllegalArgumentException, so a
     * malformed or non-HTTPS value makes container construction fail.
     */
    private val apiBaseUrl = "https://api-rc.example"
        .trimEnd('/')
        .let { value -> "$value/".toHttpUrl() }
        .also { url -> require(url.isHttps) { "SysaNo API must use HTTPS" } }

    /**
     * Tolerates server fields the models lack, omits null properties when encoding, still writes
     * default values, and rejects non-standard JSON syntax.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        isLenient = false
    }

    /**
     * callTimeout caps the whole call at 60 seconds, redirects and body reading included, even
     * when each single read stays under 35.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(35, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    /**
     * newBuilder shares the base client's connection pool and timeouts. Interceptors run in the
     * order added, so RcFallbackInterceptor sees each request before ResponseSizeLimitInterceptor,
     * which is built here with 8 MiB, that is 8,388,608 bytes.
     */
    private val apiHttpClient = httpClient.newBuilder()
        .addInterceptor(RcFallbackInterceptor("https://api-rc.example", "https://api-fallback.example"))
        .addInterceptor(ResponseSizeLimitInterceptor(8L * 1024L * 1024L))
        .build()
    /**
     * Uses the same chain as the API client but with 25 MiB (26,214,400 bytes), and it is handed
     * to SysanoApi only as its private-share client.
     */
    private val privateShareHttpClient = httpClient.newBuilder()
        .addInterceptor(RcFallbackInterceptor("https://api-rc.example", "https://api-fallback.example"))
        .addInterceptor(ResponseSizeLimitInterceptor(25L * 1024L * 1024L))
        .build()

    val imageLoader = ImageLoader.Builder(appContext)
        .components {
            // ImageDecoderDecoder relies on the ImageDecoder API added in Android P (API 28);
            // older devices fall back to GifDecoder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) add(ImageDecoderDecoder.Factory())
            else add(GifDecoder.Factory())
        }
        .respectCacheHeaders(true)
        .crossfade(180)
        .build()

    val preferences = PreferencesRepository(appContext)
    internal val tokenVault = TokenVault(appContext, json)
    val api = SysanoApi(
        "https://api-rc.example",
        apiHttpClient,
        json,
        tokenVault,
        privateShareClient = privateShareHttpClient,
        betaReleaseClient = httpClient
    )
    val accountRuntime = AccountRuntimeRepository(
        remote = ApiRuntimeRemote(api),
        clientIdentity = PreferencesRuntimeClientIdentity(preferences),
        storage = PreferencesRuntimeStateStorage(preferences),
        json = json
    )
    private val publicMarketApi: PublicMarketApi = Retrofit.Builder()
        .baseUrl(apiBaseUrl)
        .client(apiHttpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(PublicMarketApi::class.java)
    /**
     * Room applies MIGRATION_1_2 and then MIGRATION_2_3 to bring an older file to version 3; an
     * upgrade path not covered by these makes Room fail when it opens the database.
     */
    private val database = Room.databaseBuilder(
        appContext,
        SysanoDatabase::class.java,
        "sysano-public-cache.db"
    )
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
        .build()

    val market = MarketRepository(api, publicMarketApi, database.marketCache(), json)
    val library = LibraryRepository(ApiLibraryRemote(api), database.libraryCache(), json, api::currentProfileId)
    /**
     * Adapts SysanoApi to InteractionRemote; setLike keeps only the liked flag of the API
     * response.
     */
    val interactions = InteractionRepository(
        cache = database.interactionCache(),
        remote = object : InteractionRemote {
            override suspend fun state(listingId: String): ListingInteractionState =
                api.getInteractions(listingId)
            override suspend fun setLike(listingId: String, value: Boolean): Boolean =
                api.setLike(listingId, value).liked
            override suspend fun setSaved(listingId: String, value: Boolean): SaveResponse =
                api.setSaved(listingId, value)
        },
        accountId = api::currentProfileId
    )
    val localConfigs = LocalConfigRepository(database.localConfigCache(), json)

    /**
     * Maps key ids to base64 public keys; releases accept any of these three ids.
     */
    val releaseVerifier = ReleaseVerifier(
        mapOf(
            "market-2026-01" to "MCowBQYDK2VwAyEAOEcS1NgPeY22bP0d1upgJKYOfcFoPZtidscLGzTtlPI=",
            "release-2026-01" to "MCowBQYDK2VwAyEAxGI08v8QqQ8Jq0vN25rtvLifzyOVrvXIzFfE4J0tmos=",
            "release-2026-02" to "MCowBQYDK2VwAyEAxGI08v8QqQ8Jq0vN25rtvLifzyOVrvXIzFfE4J0tmos="
        )
    )
    // Market packages and private shares accept only the market signing key.
    private val marketVerifier = ReleaseVerifier(
        mapOf(
            "market-2026-01" to "MCowBQYDK2VwAyEAOEcS1NgPeY22bP0d1upgJKYOfcFoPZtidscLGzTtlPI="
        )
    )
    /**
     * The installer and private shares use the same marketVerifier instance. The installer and
     * releases download through the base httpClient, without the fallback and size interceptors.
     */
    val marketInstaller = MarketPackageInstaller(appContext, httpClient, json, marketVerifier)
    val privateShares = PrivateShareRepository(api, json, marketVerifier, marketInstaller)
    val releases = ReleaseRepository(appContext, api, httpClient, releaseVerifier)
}

/*
 * Runs ReleaseRepository under Robolectric with a real SysanoApi, OkHttpClient and
 * ReleaseVerifier. It expects prepareArm64 to throw ReleaseVerificationException with one fixed
 * message for each channel listed.
 */
package com.sysano.loader.data.release

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sysano.loader.BuildConfig
import com.sysano.loader.data.auth.TokenVault
import com.sysano.loader.data.network.SysanoApi
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReleaseRepositoryTest {
    @Test
    fun testerBuildWithoutItsBundledOverlayEndsInVerificationError() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val json = Json { ignoreUnknownKeys = true }
        val client = OkHttpClient()
        // The same OkHttpClient is passed to the API and to the repository itself.
        val repository = ReleaseRepository(
            context,
            SysanoApi("https://api-rc.example", client, json, TokenVault(context, json)),
            client,
            ReleaseVerifier(BuildConfig.RELEASE_PUBLIC_KEY_B64),
        )
        // The tester build takes its overlay from its assets whatever the channel, and ships none.
        for (channel in listOf("stable", "beta")) {
            val error = assertThrows(ReleaseVerificationException::class.java) {
                // runBlocking runs the suspend call on the test thread, so its exception reaches
                // assertThrows.
                runBlocking { repository.prepareArm64(channel) }
            }
            // The message is compared exactly, so rewording it in the repository breaks this test.
            assertEquals("Bundled tester overlay is missing", error.message)
        }
    }
}

/*
 * Checks that PreferencesRepository persists through the Robolectric Application. Values written
 * by one instance are read back by a second one built afterwards, and also by the static
 * savedLanguage. Market filters longer than 8192 characters are stored as an empty string.
 */
package com.sysano.loader.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PreferencesRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun languageClientIdAndMarketFiltersRoundTrip() = runBlocking {
        val preferences = PreferencesRepository(context)
        preferences.setLanguage("en")
        // The id currently stored is passed in; on a fresh store this call yields the client id
        // that later reads must return.
        val clientId = preferences.ensureClientId(preferences.values.first().clientInstanceId)
        preferences.setMarketFilters("""{"type":"skin","sort":"popular"}""")

        // A second repository (as after a restart) reads what the first one wrote.
        val restored = PreferencesRepository(context)
        val values = restored.values.first()
        assertEquals("en", values.language)
        assertEquals("en", PreferencesRepository.savedLanguage(context))
        assertEquals(clientId, values.clientInstanceId)
        // Passing the stored id back returns it unchanged, without creating a new one.
        assertEquals(clientId, restored.ensureClientId(values.clientInstanceId))
        assertEquals("""{"type":"skin","sort":"popular"}""", values.marketFiltersJson)

        // Filters past 8192 characters are dropped rather than cut.
        restored.setMarketFilters("x".repeat(8_193))
        assertEquals("", restored.values.first().marketFiltersJson)
    }
}

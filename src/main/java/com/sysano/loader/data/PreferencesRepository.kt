/*
 * Keeps the app's settings in one Preferences DataStore and exposes them as a Flow of
 * AppPreferences, replacing missing or out-of-range values with defaults on every read. The
 * setters clamp their input to the same allowed values the read path accepts, so a stored value
 * always survives the next read unchanged. The language is also written to a separate
 * SharedPreferences file, which the companion reads synchronously to build a Context bound to that
 * locale. The client id and an opaque runtime-state string live in the same DataStore, outside the
 * values mapping for runtime state.
 */
package com.sysano.loader.data

import android.content.Context
import android.content.res.Configuration
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** One DataStore file per process, shared by every PreferencesRepository of the app. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "sysano_preferences")

class PreferencesRepository(private val context: Context) {

    // These strings are the on-disk key names; renaming one leaves earlier stored values
    // unreachable under the new key.
    private object Keys {
        val language = stringPreferencesKey("language")
        val theme = stringPreferencesKey("theme")
        val reducedMotion = booleanPreferencesKey("reduced_motion")
        val autoSync = booleanPreferencesKey("auto_sync")
        val clientId = stringPreferencesKey("client_instance_id")
        val marketFilters = stringPreferencesKey("market_filters_v1")
        val librarySection = stringPreferencesKey("library_section_v1")
        val librarySort = stringPreferencesKey("library_sort_v1")
        val runtimeState = stringPreferencesKey("account_runtime_state_v1")
        val releaseChannel = stringPreferencesKey("release_channel_v1")
    }

    // Read errors fall back to empty preferences; anything else is rethrown.
    private val safeValues: Flow<Preferences> = context.dataStore
        .data
        .catch { error ->
            if (error is IOException) {
                // After this emission the flow completes, so values yields one AppPreferences of
                // pure defaults (theme "obsidian", autoSync true, section "all") instead of
                // throwing.
                emit(emptyPreferences())
            } else {
                throw error
            }
        }

    // Each read re-validates: a stored theme "neon" reads as "obsidian", a releaseChannel of
    // "alpha" reads as "stable", and an unset client id reads as "".
    val values: Flow<AppPreferences> = safeValues.map { prefs ->
        AppPreferences(
            language = normalizeLanguage(prefs[Keys.language]),
            theme = prefs[Keys.theme]?.takeIf { it in setOf("obsidian", "graphite", "ivory") } ?: "obsidian",
            reducedMotion = prefs[Keys.reducedMotion] ?: false,
            autoSync = prefs[Keys.autoSync] ?: true,
            clientInstanceId = prefs[Keys.clientId].orEmpty(),
            marketFiltersJson = prefs[Keys.marketFilters].orEmpty(),
            librarySection = prefs[Keys.librarySection]?.takeIf { it in LIBRARY_SECTIONS } ?: "all",
            librarySort = normalizeLibrarySort(prefs[Keys.librarySort]),
            releaseChannel = prefs[Keys.releaseChannel]?.takeIf { it == "beta" } ?: "stable",
        )
    }

    // The id is checked against the caller's value, not the stored one. An empty id fails the
    // pattern, so a new UUID is stored. A UUID string is 36 characters of hex digits and hyphens,
    // so it passes the same check on later calls.
    suspend fun ensureClientId(existing: String): String {
        // Keep an existing id if it has a valid format, otherwise store a fresh one.
        if (Regex("^[A-Za-z0-9][A-Za-z0-9_-]{7,63}$").matches(existing)) return existing
        val generated = UUID.randomUUID().toString()
        context.dataStore.edit { it[Keys.clientId] = generated }
        return generated
    }

    // Any value other than "en" is stored as "ru", e.g. "de" becomes "ru".
    suspend fun setLanguage(value: String) {
        val normalizedLanguage = normalizeLanguage(value)
        // commit() writes synchronously before the DataStore edit, so savedLanguage sees the new
        // language at once. If the later DataStore edit fails, the two stores disagree.
        context.getSharedPreferences(LOCALE_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(LOCALE_KEY, normalizedLanguage)
            .commit()
        context.dataStore.edit { it[Keys.language] = normalizedLanguage }
    }

    suspend fun setTheme(value: String) {
        context.dataStore.edit {
            it[Keys.theme] = value.takeIf { theme -> theme in setOf("obsidian", "graphite", "ivory") } ?: "obsidian"
        }
    }

    suspend fun setReducedMotion(value: Boolean) {
        context.dataStore.edit { it[Keys.reducedMotion] = value }
    }

    suspend fun setAutoSync(value: Boolean) {
        context.dataStore.edit { it[Keys.autoSync] = value }
    }

    suspend fun setReleaseChannel(value: String) {
        context.dataStore.edit {
            it[Keys.releaseChannel] = value.takeIf { channel -> channel == "beta" } ?: "stable"
        }
    }

    // An oversized value deletes the previous filters instead of keeping them, so values then
    // reports "".
    suspend fun setMarketFilters(value: String) {
        context.dataStore.edit {
            if (value.length <= 8192) {
                it[Keys.marketFilters] = value
            } else {
                it.remove(Keys.marketFilters)
            }
        }
    }

    suspend fun setLibraryView(section: String, sort: String) {
        context.dataStore.edit {
            it[Keys.librarySection] = section.takeIf { value -> value in LIBRARY_SECTIONS } ?: "all"
            it[Keys.librarySort] = normalizeLibrarySort(sort)
        }
    }

    // Runtime state is absent from AppPreferences, so it is read straight from the error-guarded
    // flow; it returns "" when unset or after a read IOException.
    internal suspend fun readRuntimeState(): String {
        return safeValues.first()[Keys.runtimeState].orEmpty()
    }

    internal suspend fun writeRuntimeState(value: String) {
        // Throws IllegalArgumentException before any write, leaving the stored state untouched.
        require(value.length <= MAX_RUNTIME_STATE_CHARS) { "Runtime state is too large" }
        context.dataStore.edit { preferences ->
            if (value.isBlank()) {
                preferences.remove(Keys.runtimeState)
            } else {
                preferences[Keys.runtimeState] = value
            }
        }
    }

    companion object {
        private const val LOCALE_PREFERENCES = "sysano_locale"
        private const val LOCALE_KEY = "language"
        const val MAX_RUNTIME_STATE_CHARS = 16_384
        val LIBRARY_SECTIONS = setOf("all", "saved", "liked", "published", "private", "recent", "updates", "attention")
        val LIBRARY_SORTS = setOf("saved_desc", "updated_desc", "title_asc", "applied_desc")

        /**
         * Short names map to full ones, e.g. "name" becomes "title_asc"; null or any unknown value
         * becomes "saved_desc".
         */
        fun normalizeLibrarySort(value: String?): String =
            when (value) {
                "recent" -> "saved_desc"
                "updated" -> "updated_desc"
                "name" -> "title_asc"
                "used" -> "applied_desc"
                in LIBRARY_SORTS -> value.orEmpty()
                else -> "saved_desc"
            }

        fun normalizeLanguage(value: String?): String = if (value == "en") "en" else "ru"

        fun savedLanguage(context: Context): String =
            normalizeLanguage(
                context.getSharedPreferences(LOCALE_PREFERENCES, Context.MODE_PRIVATE)
                    .getString(LOCALE_KEY, null)
            )

        /**
         * The configuration is copied before setLocale, so the passed context's own resources keep
         * their locale; only the returned Context uses the saved language.
         */
        fun localizedContext(context: Context): Context {
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(Locale.forLanguageTag(savedLanguage(context)))
            return context.createConfigurationContext(configuration)
        }
    }
}

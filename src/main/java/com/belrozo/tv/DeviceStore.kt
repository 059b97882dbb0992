/*
 * Keeps device-wide settings and per-library data in two private SharedPreferences files, with
 * per-library keys built by appending a scope string to a fixed prefix. preparePlaylist copies
 * favorites, hidden categories and recent live channels from a playlist's legacy scope to its
 * current scope once, recording a marker so the copy is not repeated. showAdult and
 * categoryVisibilityChanges are state flows updated next to the matching writes so observers can
 * react without polling storage.
 */
package com.belrozo.tv

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

internal class DeviceStore(context: Context) {
    private val preferences = context.getSharedPreferences("belrozo_device", Context.MODE_PRIVATE)
    private val playbackPreferences = context.getSharedPreferences("belrozo_playback", Context.MODE_PRIVATE)
    private val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?: "belrozo-unknown-device"
    // "02" followed by the first five bytes of the hashed Android id, as colon-separated hex.
    val deviceIdentifier: String by lazy {
        // No random input is mixed in, so the same Android id always yields the same identifier.
        val input = "belrozo:$androidId".toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance("SHA-256").digest(input)
        (listOf(0x02) + digest.take(5).map(Byte::toInt)).joinToString(":") { "%02X".format(it and 0xFF) }
    }
    val showAdult = MutableStateFlow(preferences.getBoolean("show_adult", false))
    /**
     * Only the change matters: the counter goes up on each visibility edit to tell observers to
     * re-read hiddenCategories.
     */
    internal val categoryVisibilityChanges = MutableStateFlow(0L)
    val installationId: String
        get() = preferences.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("installation_id", it).apply()
        }
    /**
     * Assigning null clears the stored token, because putString with a null value removes the key.
     */
    var token: String?
        get() = preferences.getString("device_token", null)
        set(value) = preferences.edit().putString("device_token", value).apply()
    /**
     * The first scope ever seen is kept under legacy_scope, and entries are copied only into keys
     * the current scope does not already have.
     */
    internal fun preparePlaylist(source: PlaylistSource) {
        val scope = libraryScope(source)
        val legacyScope = source.legacyLibraryScope()
        if (!playbackPreferences.contains("legacy_scope")) {
            playbackPreferences.edit().putString("legacy_scope", scope).apply()
        }
        // The marker key is written in the same edit as the copied entries.
        if (scope == legacyScope || preferences.contains("migrated_playlist_$legacyScope")) return
        val editor = preferences.edit().putString("migrated_playlist_$legacyScope", scope)
        (listOf("favorites") + categoryContentTypes.map { "hidden_${it}_categories" }).forEach { key ->
            if (!preferences.contains("${key}_$scope") && preferences.contains("${key}_$legacyScope")) {
                // A copy is stored because the set returned by getStringSet must not be modified.
                editor.putStringSet("${key}_$scope", preferences.getStringSet("${key}_$legacyScope", emptySet()).orEmpty().toSet())
            }
        }
        if (!preferences.contains("recent_live_$scope") && preferences.contains("recent_live_$legacyScope")) {
            editor.putString("recent_live_$scope", preferences.getString("recent_live_$legacyScope", "[]"))
        }
        editor.apply()
    }

    fun setShowAdult(value: Boolean) {
        preferences.edit().putBoolean("show_adult", value).apply()
        showAdult.value = value
    }

    /**
     * The installation id acts as a salt, so a stored hash stops matching if that id changes. The
     * result is 64 lowercase hex characters.
     */
    private fun pinHash(pin: String): String {
        val bytes = "pin:$installationId:$pin".toByteArray()
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    val hasPin: Boolean get() = preferences.contains("parental_pin")

    /**
     * With no PIN stored, null never equals a hash, so the check returns false.
     */
    fun checkPin(pin: String): Boolean = preferences.getString("parental_pin", null) == pinHash(pin)

    fun setPin(pin: String?) {
        preferences.edit().apply {
            if (pin == null) remove("parental_pin") else putString("parental_pin", pinHash(pin))
        }.apply()
    }

    fun favorites(scope: String): Set<String> = preferences.getStringSet("favorites_$scope", emptySet()).orEmpty().toSet()

    fun hiddenCategories(scope: String): Map<String, Set<String>> = categoryContentTypes.associateWith { type ->
        preferences.getStringSet(hiddenCategoryPreferenceKey(scope, type), emptySet()).orEmpty().toSet()
    }

    fun setCategoryVisible(scope: String, type: String, id: String, visible: Boolean) {
        val key = hiddenCategoryPreferenceKey(scope, type)
        val hidden = preferences.getStringSet(key, emptySet()).orEmpty()
        preferences.edit().putStringSet(key, hidden.withCategoryVisibility(id, visible)).apply()
        categoryVisibilityChanges.value += 1L
    }

    fun saveFavorites(scope: String, keys: Set<String>) {
        preferences.edit().putStringSet("favorites_$scope", keys.toSet()).apply()
    }

    /**
     * Entries not starting with "live:" are dropped and duplicates keep their first position
     * before the cap. Malformed JSON yields an empty list.
     */
    fun recentLiveChannels(scope: String): List<String> = runCatching {
        val array = JSONArray(preferences.getString("recent_live_$scope", "[]"))
        (0 until array.length()).map(array::optString).filter { it.startsWith("live:") }.distinct().take(LIVE_HISTORY_LIMIT)
    }.getOrDefault(emptyList())

    fun saveRecentLiveChannels(scope: String, keys: List<String>) {
        // The list is truncated before saving, so storage never holds more entries than
        // recentLiveChannels can return.
        preferences.edit().putString("recent_live_$scope", JSONArray(keys.take(LIVE_HISTORY_LIMIT)).toString()).apply()
    }
}

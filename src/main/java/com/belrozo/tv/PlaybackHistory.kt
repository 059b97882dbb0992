/*
 * Stores playback progress per stream in private shared preferences, under a hashed key built from
 * the URL and an optional scope. save normalizes progress before encoding it. get decodes the
 * stored progress and, when the scoped key is absent, falls back to the unscoped entry if the
 * scope equals the stored legacy scope. latestEpisode runs get over every episode of a series.
 */
package com.belrozo.tv

import android.content.Context

class PlaybackHistory(context: Context) {
    private val preferences = context.getSharedPreferences("belrozo_playback", Context.MODE_PRIVATE)

    fun get(url: String, scope: String? = null): PlaybackProgress? {
        val key = playbackHistoryKey(url, scope)
        val raw = when {
            preferences.contains(key) -> preferences.getString(key, null)
            // Entries saved before scoping used the unscoped key; reuse them for the legacy scope.
            scope != null && scope == preferences.getString("legacy_scope", null) -> {
                preferences.getString(playbackHistoryKey(url), null)
            }
            else -> null
        }
        return PlaybackProgress.decode(raw)
    }

    fun save(url: String, positionMs: Long, durationMs: Long, ended: Boolean = false, scope: String? = null) {
        val progress = savedPlaybackProgress(
            positionMs = positionMs,
            durationMs = durationMs,
            ended = ended,
            updatedAt = System.currentTimeMillis(),
        )
        // apply updates the in-memory preferences at once, so a following get sees this value.
        preferences.edit().putString(playbackHistoryKey(url, scope), progress.encode()).apply()
    }

    fun latestEpisode(details: SeriesDetails, scope: String? = null): Episode? =
        latestResumableEpisode(details) { get(it, scope) }
}

/*
 * Hashes a URL, optionally prefixed by a scope, into a hex storage key. It normalizes progress
 * before saving and picks which episode to resume.
 */
@file:JvmName("PlaybackHistoryKt")

package com.belrozo.tv

import java.security.MessageDigest

/**
 * The scope and URL are joined by a newline, and a null scope hashes the bare URL. The result is
 * 64 lowercase hex characters.
 */
fun playbackHistoryKey(url: String, scope: String? = null): String =
    MessageDigest.getInstance("SHA-256")
        .digest((scope?.let { "$it\n$url" } ?: url).toByteArray())
        .joinToString("") { "%02x".format(it) }

// Finished playback is stored with position 0 so it is not offered for resuming.
fun savedPlaybackProgress(
    positionMs: Long,
    durationMs: Long,
    ended: Boolean,
    updatedAt: Long,
): PlaybackProgress {
    val normalizedDuration = durationMs.coerceAtLeast(0L)
    // With duration 4000, position 5000 stores 0. With duration 0, the position is kept, clamped
    // at 0.
    val normalizedPosition = if (ended || normalizedDuration > 0L && positionMs >= normalizedDuration) {
        0L
    } else {
        positionMs.coerceAtLeast(0L)
    }
    return PlaybackProgress(
        positionMs = normalizedPosition,
        durationMs = normalizedDuration,
        updatedAt = updatedAt,
    )
}

/**
 * Only the most recently updated episode counts. If its position is 0, the result is null even
 * when older episodes are resumable.
 */
fun latestResumableEpisode(details: SeriesDetails, lookup: (String) -> PlaybackProgress?): Episode? =
    details.episodes.values.flatten()
        .mapNotNull { episode -> lookup(episode.streamUrl)?.let { episode to it } }
        .maxByOrNull { it.second.updatedAt }
        ?.takeIf { it.second.positionMs > 0 }
        ?.first

package com.belrozo.tv

import java.security.MessageDigest

const val LIVE_HISTORY_LIMIT = 50

/** Puts a playable live channel at the front of the history, dropping duplicates and capping its size. */
fun rememberLiveChannel(keys: List<String>, item: CatalogItem): List<String> =
    if (item.type == "live" && !item.streamUrl.isNullOrBlank()) {
        (listOf(item.libraryKey) + keys).distinct().take(LIVE_HISTORY_LIMIT)
    } else {
        // Non-live or streamless items leave the history unchanged.
        keys
    }

val CatalogItem.libraryKey: String
    get() = "$type:$providerId"

fun libraryHash(value: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
    return bytes.joinToString("") { "%02x".format(it) }
}

/**
 * With an id the scope depends only on it; otherwise the fallback ignores a trailing slash on the
 * server URL.
 */
fun PlaylistSource.libraryScope(): String =
    id?.let { libraryHash("playlist:$it") } ?: legacyLibraryScope()

@JvmName("libraryScopeOf")
fun libraryScope(source: PlaylistSource): String = source.libraryScope()

/** The id-less fallback scope. */
fun PlaylistSource.legacyLibraryScope(): String =
    libraryHash(
        xtream?.let {
            "xtream:${it.serverUrl.trimEnd('/')}\n${it.username}"
        } ?: "m3u:$url"
    )

/** Parses a positive timestamp and normalizes millisecond values to Unix seconds. */
fun catalogTimestamp(value: Any?): Long? {
    val timestamp = value?.toString()?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: return null
    // Values from 10^12 up are read as milliseconds: 1_700_000_000_000 becomes 1_700_000_000.
    return if (timestamp >= 1_000_000_000_000L) timestamp / 1000 else timestamp
}

/**
 * Narrows the sequence to [filter]; [LibraryFilter.RECENT_VIEWED] keeps live items in the order
 * given by [recentKeys].
 */
fun Sequence<CatalogItem>.filterLibrary(
    filter: LibraryFilter,
    favorites: Set<String>,
    recentKeys: List<String> = emptyList(),
): Sequence<CatalogItem> = when (filter) {
    LibraryFilter.ALL -> this
    LibraryFilter.FAVORITES -> this.filter { it.libraryKey in favorites }
        .distinctBy { it.libraryKey }
    // Items without addedAt sort last.
    LibraryFilter.RECENT -> sortedByDescending { it.addedAt ?: Long.MIN_VALUE }
    LibraryFilter.RECENT_VIEWED -> {
        // distinct keeps each key's first position, so the front of recentKeys sorts first.
        val rank = recentKeys.distinct().withIndex().associate { it.value to it.index }
        this.filter { it.type == "live" && it.libraryKey in rank }
            .distinctBy { it.libraryKey }
            .sortedBy { rank.getValue(it.libraryKey) }
    }
}

/*
 * Merges a bootstrap into TV state: without an active playlist the browsing and playback fields
 * are reset, and device and licence fields always come from the bootstrap.
 */
package com.belrozo.tv

fun TvState.withBootstrap(bootstrap: Bootstrap, fallbackIdentifier: String): TvState {
    // Active needs a playlist version and status "trial" or "licensed"; any other status is
    // inactive even with a version.
    val active = bootstrap.playlistVersion != null && bootstrap.status in setOf("trial", "licensed")
    // Without an active playlist, the catalog and selection state are cleared.
    val reset = if (active) this else copy(
        catalog = null,
        items = emptyList(),
        selected = null,
        loading = false,
        selectedContentType = null,
        selectedCategoryId = null,
        libraryFilter = LibraryFilter.ALL,
        query = "",
        fullScreen = false,
        playEpisode = null,
        seriesDetails = null,
        selectedSeason = null,
        epg = null,
    )
    // Bootstrap values replace the earlier device and
    // licence fields.
    return reset.copy(
        deviceIdentifier = bootstrap.deviceIdentifier ?: fallbackIdentifier,
        deviceKey = bootstrap.deviceKey,
        accessStatus = bootstrap.status,
        trialEndsAt = bootstrap.trialEndsAt,
        portalUrl = bootstrap.portalUrl,
        lifetimePrice = bootstrap.lifetimePrice,
        demoUrl = bootstrap.demoStreamUrl,
        playlistVersion = bootstrap.playlistVersion,
        subscription = when {
            // The subscription is kept only while active with an unchanged version, e.g. 3 to 3
            // keeps it, 3 to 4 drops it.
            !active -> null
            playlistVersion == bootstrap.playlistVersion -> subscription
            else -> null
        },
    )
}

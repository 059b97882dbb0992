package com.belrozo.tv

fun TvState.withBootstrap(bootstrap: Bootstrap, fallbackIdentifier: String): TvState {
    // Active needs both a playlist version and a status of trial or licensed.
    val active = bootstrap.playlistVersion != null && bootstrap.status in setOf("trial", "licensed")
    // Without an active playlist, the catalog and selection state are cleared.
    val reset = if (active) this else copy(
        playlist = null,
        liveGroups = emptyMap(),
        visibleChannels = emptyList(),
        selected = null,
        loading = false,
        selectedContentType = null,
        visibleMediaItems = emptyList(),
        selectedCategoryId = null,
        selectedSeriesId = null,
        libraryFilter = LibraryFilter.ALL,
        searchResults = emptySet(),
        continueWatching = emptyList(),
        lastSyncedAt = 0,
        favoritesOnly = false,
        autoPlayLastLive = false,
        currentStream = null,
        lastPlaybackCheck = null,
        lastOperationalMessage = "",
        failoverUsed = false,
        selectedSeries = null,
        selectedSeriesEpisodeKey = null,
        epg = null,
        epgLoading = false,
    )
    // The result is always unauthenticated, and bootstrap values replace the earlier device and
    // licence fields.
    return reset.copy(
        authenticated = false,
        deviceIdentifier = bootstrap.deviceIdentifier ?: fallbackIdentifier,
        deviceKey = bootstrap.deviceKey,
        status = bootstrap.status,
        trialEndsAt = bootstrap.trialEndsAt,
        pairingUrl = bootstrap.portalUrl,
        lifetimePrice = bootstrap.lifetimePrice,
        demoStreamUrl = bootstrap.demoStreamUrl,
        playlistVersion = bootstrap.playlistVersion,
        subscription = when {
            // An inactive bootstrap always drops the subscription.
            !active -> null
            // The subscription is kept only when the playlist version is unchanged; a new version
            // clears it.
            playlistVersion == bootstrap.playlistVersion -> subscription
            else -> null
        },
    )
}

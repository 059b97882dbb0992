/*
 * Holds the TV screen's whole state as one value: device identity and entitlement, playlist
 * choices, catalog browsing and paging, selection, playback and errors. Every field is a val, so
 * any change means building a new instance, for example with copy. The getters below derive
 * activation, section loading and playback from the stored fields.
 */
package com.belrozo.tv

/** The TV app's state. */
data class TvState(
    val hideAdult: Boolean = true,
    val libraryScope: String? = null,
    val hiddenCategories: Map<String, Set<String>> = emptyMap(),
    val loading: Boolean = true,
    // Identity + entitlement:
    val deviceIdentifier: String? = null,
    val deviceKey: String? = null,
    val accessStatus: String = "setup_required",
    val trialEndsAt: String? = null,
    val portalUrl: String? = null,
    val lifetimePrice: String? = null,
    val demoUrl: String? = null,
    val playlistVersion: Long? = null,
    val playlists: List<PlaylistChoice> = emptyList(),
    val activePlaylistId: String? = null,
    val canSwitchPlaylists: Boolean = false,
    val playlistsBusy: Boolean = false,
    val playlistsError: Int? = null,
    val subscription: SubscriptionInfo? = null,
    // Catalog:
    val catalog: Catalog? = null,
    val items: List<CatalogItem> = emptyList(),
    val selectedContentType: String? = null,
    val selectedCategoryId: String? = null,
    val libraryFilter: LibraryFilter = LibraryFilter.ALL,
    val favoriteKeys: Set<String> = emptySet(),
    val recentLiveKeys: List<String> = emptyList(),
    val itemPage: Int = 0,
    val hasMoreItems: Boolean = false,
    val itemsLoading: Boolean = false,
    val selected: CatalogItem? = null,
    val playEpisode: Episode? = null,
    val query: String = "",
    val fullScreen: Boolean = false,
    val seriesDetails: SeriesDetails? = null,
    val selectedSeason: Int? = null,
    val epg: List<EpgEntry>? = null,
    val focusDrawerOnReturn: Boolean = false,
    val error: Int? = null
) {
    // Activation depends only on a catalog being present, so accessStatus alone never makes this
    // true.
    val activated: Boolean get() = catalog != null
    /** True while the section of the selected content type is loading. */
    val sectionLoading: Boolean get() = catalog?.sections?.any { it.type == selectedContentType && it.loading } == true
    // Picks the first non-null URL: the episode stream, then the selected item's stream, then
    // demoUrl. For example, a selected item with no streamUrl falls back to demoUrl, and the
    // result is null when all three are absent.
    val playbackUrl: String? get() = playEpisode?.streamUrl ?: selected?.streamUrl ?: demoUrl
    // True for any playing episode or a selected item whose type is "movies". Other selected types
    // without an episode give false.
    val canResumePlayback: Boolean get() = playEpisode != null || selected?.type == "movies"
}

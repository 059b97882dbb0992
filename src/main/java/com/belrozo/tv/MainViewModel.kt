/*
 * Registers or identifies the device with a backend, polls its bootstrap status, and loads the
 * assigned playlist into a ProviderCatalog, exposing everything as one TvState flow. connect()
 * runs the polling loop; when the device is playable and the assignment, the playlist list or a
 * forced refresh calls for it, the loop fetches the source and calls loadCatalog. loadCatalog
 * resets catalog state, starts subscription polling, and hands sections that are still loading to
 * loadRemaining. User actions (content type, category, filter, search, paging) all lead to
 * loadItems, which pages through provider.items. Each background job sits in its own field and is
 * cancelled before it is replaced, and the catalogGeneration and itemsGeneration counters let
 * coroutines that finish late see that their results are stale.
 */
package com.belrozo.tv

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * All jobs run in viewModelScope, so clearing the view model cancels polling, catalog loading and
 * subscription refresh together.
 */
internal class MainViewModel(
    private val api: BelrozoApi,
    private val store: DeviceStore,
) : ViewModel() {
    /**
     * Seeded with the stored device identifier so it is present in the state before connect has
     * finished.
     */
    internal val mutableState = MutableStateFlow(
        TvState(deviceIdentifier = store.deviceIdentifier),
    )
    val state: StateFlow<TvState> = mutableState.asStateFlow()
    /**
     * Starts true so the first poll fetches the playlist source even when no version has changed;
     * it is reset to false once api.source succeeds.
     */
    private var refreshPlaylistList = true
    /**
     * Ordering used for the recent-viewed live list; it is only refreshed when that filter is
     * chosen or a catalog loads, so channels recorded while browsing do not reshuffle the list
     * being shown.
     */
    private var liveHistoryOrder: List<String> = emptyList()
    internal val provider = ProviderCatalog()
    /**
     * Set only after register or identify succeeds; selectPlaylist does nothing without it, and a
     * 401 clears it.
     */
    private var activeToken: String? = null
    internal var connectionJob: Job? = null
    private var playlistJob: Job? = null
    private var epgJob: Job? = null
    private var seriesJob: Job? = null
    private var itemsJob: Job? = null
    // Bumped whenever item loading is restarted so stale results are dropped.
    private var itemsGeneration = 0
    private var remainingJob: Job? = null
    private var searchJob: Job? = null
    private var subscriptionJob: Job? = null
    /**
     * Source whose subscription is being polled; the polling loop compares against it to drop
     * results for a replaced source.
     */
    private var subscriptionSource: PlaylistSource? = null
    /**
     * Source whose first catalog load finished; null while loading or after clearing, and compared
     * with the bootstrap assignment to decide whether to reload.
     */
    private var loadedSource: PlaylistSource? = null
    /**
     * Last bootstrap playlistsVersion whose list was fetched; a different value on the next poll
     * triggers another fetch.
     */
    private var playlistsVersion: String? = null
    /**
     * Version whose last catalog load failed; with retryLoadAt it limits retries of the same
     * version to one per RetryDelay, and while non-null applyBootstrap keeps the current error
     * visible.
     */
    private var failedVersion: Long? = null
    /**
     * Forces the next poll to reload the catalog even when the source is unchanged; cleared after
     * the load succeeds or fails.
     */
    private var refreshCatalog = false
    /**
     * Wall-clock milliseconds before which a failed version is not retried unless something else
     * forces a fetch.
     */
    private var retryLoadAt = 0L
    // Bumped whenever catalog work is cancelled so stale results are dropped.
    internal var catalogGeneration = 0

    /**
     * Starts connecting at once and collects the store's visibility and adult-content flows for
     * the life of the view model.
     */
    init {
        connect()
        viewModelScope.launch {
            store.categoryVisibilityChanges.collect(CategoryVisibilityCollector(this@MainViewModel))
        }
        viewModelScope.launch {
            store.showAdult.collect(HideAdultCollector(this@MainViewModel))
        }
    }

    /**
     * Picks the first visible category of the new type (null when none is visible), resets filter,
     * query and selection, then reloads from page 1.
     */
    fun selectContentType(type: String) {
        val category = visibleCategories(mutableState.value, type).firstOrNull()
        mutableState.value = mutableState.value.copy(
            items = emptyList(),
            selectedContentType = type,
            selectedCategoryId = category?.id,
            libraryFilter = LibraryFilter.ALL,
            selected = null,
            playEpisode = null,
            query = "",
            seriesDetails = null,
            focusDrawerOnReturn = true,
        )
        loadItems(reset = true)
    }

    fun selectLibraryFilter(filter: LibraryFilter) {
        val state = mutableState.value
        // Filters apply only to live, movies and series, and RECENT_VIEWED only to live; for
        // example movies with RECENT_VIEWED returns without any change.
        if (state.selectedContentType !in setOf("live", "movies", "series") ||
            filter == LibraryFilter.RECENT_VIEWED && state.selectedContentType != "live"
        )
            return
        // Snapshot taken here so the order stays fixed while further channels are recorded during
        // viewing.
        if (filter == LibraryFilter.RECENT_VIEWED) liveHistoryOrder = state.recentLiveKeys
        mutableState.value = mutableState.value.copy(
            selectedCategoryId = null,
            libraryFilter = filter,
            selected = null,
            playEpisode = null,
            seriesDetails = null,
        )
        loadItems(reset = true)
    }

    fun toggleFavorite(item: CatalogItem) {
        if (item.type !in setOf("live", "movies", "series")) return
        // Without a library scope there is nowhere to persist favorites, so the toggle is ignored.
        val scope = provider.libraryScope ?: return
        val current = mutableState.value
        // Removes the key if it is already a favorite, otherwise adds it.
        val next = if (item.libraryKey in current.favoriteKeys)
            current.favoriteKeys - item.libraryKey
        else
            current.favoriteKeys + item.libraryKey
        // Persisted before the state changes so the stored set and the displayed set match.
        store.saveFavorites(scope, next)
        mutableState.value = current.copy(favoriteKeys = next)
        // Only the favorites view is reloaded, so an unfavorited item disappears; in live the
        // playing channel stays selected.
        if (current.libraryFilter == LibraryFilter.FAVORITES)
            loadItems(reset = true, preserveLiveSelection = current.selectedContentType == "live")
    }

    private fun recordLiveChannel(item: CatalogItem) {
        val scope = provider.libraryScope ?: return
        val state = mutableState.value
        val next = rememberLiveChannel(state.recentLiveKeys, item)
        // Equal lists mean nothing changed, so the store write and state update are skipped.
        if (next == state.recentLiveKeys) return
        store.saveRecentLiveChannels(scope, next)
        mutableState.value = state.copy(recentLiveKeys = next)
    }

    fun showContentMenu() {
        // Cancelling and bumping the generation makes a load already in flight discard its result
        // instead of refilling the cleared list.
        itemsJob?.cancel()
        itemsGeneration++
        mutableState.value = mutableState.value.copy(
            items = emptyList(),
            selectedContentType = null,
            libraryFilter = LibraryFilter.ALL,
            itemsLoading = false,
            selected = null,
            playEpisode = null,
            query = "",
            seriesDetails = null,
        )
    }

    fun showDrawer() {
        // The drawer can only be reopened once the device is activated.
        if (mutableState.value.activated) {
            mutableState.value = mutableState.value.copy(
                fullScreen = false,
                focusDrawerOnReturn = true,
            )
        }
    }

    fun hideDrawer() {
        mutableState.value = mutableState.value.copy(focusDrawerOnReturn = false)
    }

    fun playbackError(message: Int) {
        mutableState.value = mutableState.value.copy(error = message)
    }

    fun retry() {
        // Ignored during a playlist switch, because that job reconnects by itself when it
        // finishes.
        if (playlistJob?.isActive == true) return
        // Clearing failedVersion makes retryReady true, and refreshCatalog forces the next poll to
        // reload even an unchanged source.
        failedVersion = null
        refreshCatalog = true
        remainingJob?.cancel()
        connect()
    }

    fun refreshPlaylists() {
        // The busy flag keeps repeated presses from restarting the connection again and again.
        if (mutableState.value.playlistsBusy) return
        // Makes the restarted loop fetch the source and list, provided the bootstrap reports a
        // playable status and a playlist version.
        refreshPlaylistList = true
        mutableState.value = mutableState.value.copy(
            playlistsBusy = true,
            playlistsError = null,
        )
        connect()
    }

    fun selectPlaylist(id: String) {
        val state = mutableState.value
        // The switch is refused while busy, when switching is not allowed, for the current or an
        // unknown id, or when the status is neither trial nor licensed.
        if (
            state.playlistsBusy ||
            !state.canSwitchPlaylists ||
            id == state.activePlaylistId ||
            state.playlists.isEmpty() ||
            state.playlists.none { it.id == id } ||
            state.accessStatus !in setOf("trial", "licensed")
        )
            return
        val token = activeToken ?: return
        // The polling loop is stopped so it cannot load a catalog at the same time as the switch;
        // the finally block starts it again.
        connectionJob?.cancel()
        mutableState.value = state.copy(playlistsBusy = true, playlistsError = null)
        playlistJob = viewModelScope.launch {
            try {
                val response = api.selectPlaylist(token, id)
                val bootstrap = api.bootstrap(token)
                applyBootstrap(bootstrap)
                // The bootstrap is read again after selecting; if it is no longer playable or its
                // assignment does not match the returned source, nothing is loaded, and
                // applyBootstrap has already cleared the stale content.
                if (
                    bootstrap.status !in setOf("trial", "licensed") ||
                    !matchesAssignment(response.source, bootstrap)
                )
                    return@launch
                updatePlaylists(response)
                loadCatalog(response.source)
            } catch (error: Exception) {
                // Cancellation is rethrown so the job really stops; any other failure shows the
                // switch error.
                if (error is CancellationException) throw error
                mutableState.value = mutableState.value.copy(
                    playlistsError = R.string.playlists_switch_error,
                )
            } finally {
                // Skipped when the job was cancelled, for example by resetDevice; otherwise busy
                // is cleared and polling restarts with a forced list refresh.
                if (isActive) {
                    mutableState.value = mutableState.value.copy(playlistsBusy = false)
                    playlistJob = null
                    refreshPlaylistList = true
                    connect()
                }
            }
        }
    }

    private fun updatePlaylists(response: PlaylistResponse) {
        mutableState.value = mutableState.value.copy(
            playlists = response.playlists,
            activePlaylistId = response.source.id,
            canSwitchPlaylists = response.canSwitch,
        )
    }

    /**
     * Bumping catalogGeneration makes loadCatalog, loadRemaining and loadSeries drop results
     * captured under the old value, and the new value is what loadEpg is handed; itemsGeneration
     * does the same for loadItems.
     */
    private fun cancelCatalogWork() {
        catalogGeneration++
        remainingJob?.cancel()
        seriesJob?.cancel()
        searchJob?.cancel()
        epgJob?.cancel()
        itemsJob?.cancel()
        itemsGeneration++
    }

    fun selectCategory(categoryId: String?) {
        val contentType = mutableState.value.selectedContentType
        // Returns if the category is hidden, or if it is already selected under the ALL filter;
        // the same category picked under FAVORITES still switches back to ALL.
        if (!categoryVisible(contentType ?: "", categoryId, mutableState.value.hiddenCategories) ||
            categoryId == mutableState.value.selectedCategoryId &&
            mutableState.value.libraryFilter == LibraryFilter.ALL
        )
            return
        mutableState.value = mutableState.value.copy(
            selectedCategoryId = categoryId,
            libraryFilter = LibraryFilter.ALL,
            selected = null,
            playEpisode = null,
            seriesDetails = null,
        )
        loadItems(reset = true)
    }

    fun search(query: String) {
        // The current load is dropped right away so old results cannot arrive after the query
        // changed.
        itemsJob?.cancel()
        itemsGeneration++
        mutableState.value = mutableState.value.copy(
            hasMoreItems = false,
            itemsLoading = false,
            query = query,
        )
        searchJob?.cancel()
        // Debounce: each keystroke cancels the previous searchJob, so typing "abc" quickly loads
        // once, 300 ms after the last key.
        searchJob = viewModelScope.launch {
            delay(300)
            loadItems(reset = true)
        }
    }

    fun loadMore() {
        // No request while a page is loading or when the last page said there were no more.
        if (!mutableState.value.itemsLoading && mutableState.value.hasMoreItems) {
            loadItems(reset = false)
        }
    }

    fun changeChannel(direction: Int) {
        val state = mutableState.value
        // Channel switching is blocked while items load or a debounced search is pending, since
        // the provider's list could then differ from the one on screen.
        if (
            !state.activated ||
            state.selectedContentType != "live" ||
            state.itemsLoading ||
            searchJob?.isActive == true
        )
            return
        // Same arguments as loadItems, so the neighbours found follow the order that is displayed.
        val channels = provider.liveChannels(
            state.selectedCategoryId,
            state.query,
            state.libraryFilter,
            state.favoriteKeys,
            liveHistoryOrder,
        )
        val next = state.withAdjacentLiveChannel(channels, direction, 100)
        // An unchanged state means no adjacent channel was chosen, so nothing is recorded or
        // loaded.
        if (next == state) return
        mutableState.value = next
        next.selected?.let {
            recordLiveChannel(it)
            loadEpg(it)
        }
    }

    fun selectItem(item: CatalogItem) {
        // Items hidden by category visibility cannot be selected.
        if (!provider.isItemVisible(item)) return
        val state = mutableState.value
        // Choosing the live channel that is already selected enters full screen instead of
        // reloading its EPG.
        if (item.type == "live" && state.selected?.id == item.id) {
            mutableState.value = state.copy(
                fullScreen = true,
                focusDrawerOnReturn = false,
            )
            return
        }
        mutableState.value = state.copy(
            selected = item,
            playEpisode = null,
            seriesDetails = null,
            selectedSeason = null,
            epg = null,
            error = null,
        )
        // Live records history and loads its EPG, series loads details, and movies go straight to
        // full screen; other types only update the selection.
        when (item.type) {
            "live" -> {
                recordLiveChannel(item)
                loadEpg(item)
            }
            "series" -> {
                loadSeries(item)
            }
            "movies" -> {
                mutableState.value = mutableState.value.copy(
                    fullScreen = true,
                    focusDrawerOnReturn = false,
                )
            }
        }
    }

    fun selectSeason(number: Int) {
        mutableState.value = mutableState.value.copy(selectedSeason = number)
    }

    fun playEpisode(episode: Episode) {
        val state = mutableState.value
        // Finds the season whose episode list contains this episode's id; if none does, the
        // current season is kept.
        val season = state.seriesDetails?.episodes?.entries
            ?.firstOrNull { entry -> entry.value.any { it.id == episode.id } }
            ?.key
        mutableState.value = state.copy(
            playEpisode = episode,
            fullScreen = true,
            selectedSeason = season ?: state.selectedSeason,
            focusDrawerOnReturn = false,
            error = null,
        )
    }

    fun clearSelection() {
        mutableState.value = mutableState.value.copy(
            selected = null,
            playEpisode = null,
            seriesDetails = null,
            selectedSeason = null,
        )
    }

    fun leaveFullScreen() {
        mutableState.value = mutableState.value.copy(
            playEpisode = null,
            fullScreen = false,
            focusDrawerOnReturn = true,
        )
    }

    /**
     * Work is cancelled synchronously, then the coroutine unassigns with the stored token and
     * ignores any failure, rebuilds the default state keeping only hideAdult and the device id,
     * and reconnects.
     */
    fun resetDevice() {
        playlistJob?.cancel()
        clearSubscription()
        connectionJob?.cancel()
        cancelCatalogWork()
        provider.clear()
        loadedSource = null
        viewModelScope.launch {
            store.token?.let { token ->
                runCatching { api.unassign(token) }
            }
            mutableState.value = TvState(
                hideAdult = mutableState.value.hideAdult,
                deviceIdentifier = store.deviceIdentifier,
            )
            connect()
        }
    }

    private fun loadEpg(item: CatalogItem) {
        epgJob?.cancel()
        // The generation is captured before launch so the suspend overload gets the value that was
        // current when the request was made.
        val generation = catalogGeneration
        epgJob = viewModelScope.launch { loadEpg(generation, item) }
    }

    private fun loadSeries(item: CatalogItem) {
        seriesJob?.cancel()
        val generation = catalogGeneration
        seriesJob = viewModelScope.launch {
            try {
                val series = provider.series(item)
                // The result is dropped if the catalog was reloaded or another item was selected
                // during the request.
                if (generation != catalogGeneration ||
                    mutableState.value.selected?.id != item.id
                )
                    return@launch
                mutableState.value = mutableState.value.copy(
                    seriesDetails = series,
                    selectedSeason = series.seasons.firstOrNull()?.number,
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // The error is shown only if this request is still the relevant one.
                if (generation == catalogGeneration && mutableState.value.selected?.id == item.id) {
                    mutableState.value = mutableState.value.copy(error = R.string.series_error)
                }
            }
        }
    }

    private fun loadItems(reset: Boolean, preserveLiveSelection: Boolean = false) {
        // A paging request is skipped while loading, but a reset always goes ahead and cancels the
        // running load.
        if (!reset && mutableState.value.itemsLoading) return
        itemsJob?.cancel()
        // Pre-increment: this load owns the new value, and any later restart or cancel bumps it
        // past this one.
        val generation = ++itemsGeneration
        itemsJob = viewModelScope.launch {
            val current = mutableState.value
            // With no content type selected (the content menu), nothing loads and itemsLoading
            // stays unchanged.
            val contentType = current.selectedContentType ?: return@launch
            mutableState.value = current.copy(
                itemsLoading = true,
                items = if (reset) emptyList() else current.items,
                hasMoreItems = if (reset) false else current.hasMoreItems,
                error = null,
            )
            try {
                // Example: after page 2 has loaded, itemPage is 2 and loadMore asks for page 3.
                val page = if (reset) 1 else current.itemPage + 1
                // Filters come from the snapshot taken before the request, not from state changed
                // during it.
                val result = provider.items(
                    contentType,
                    current.selectedCategoryId,
                    current.query,
                    page,
                    current.libraryFilter,
                    current.favoriteKeys,
                    liveHistoryOrder,
                )
                // A newer load or a cancel has taken over, so this result is discarded.
                if (generation != itemsGeneration) return@launch
                val latest = mutableState.value
                // Appends to the latest items rather than the snapshot, since the state may have
                // changed while waiting.
                val loadedItems = if (reset) result.items else latest.items + result.items
                mutableState.value = latest.copy(
                    items = loadedItems,
                    itemPage = result.page,
                    hasMoreItems = result.hasMore,
                    itemsLoading = false,
                    selected =
                    if (reset && !preserveLiveSelection) null else latest.selected,
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                mutableState.value = mutableState.value.copy(
                    itemsLoading = false,
                    error = R.string.catalog_error,
                )
            }
        }
    }

    /**
     * Registers on first run and stores the token before using it, otherwise identifies with the
     * stored token; then polls the bootstrap until cancelled or an error ends the loop.
     */
    private fun connect() {
        connectionJob?.cancel()
        connectionJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, error = null)
            try {
                var token = store.token
                val issued = if (token == null) {
                    // register returns the new token together with an initial bootstrap.
                    val response = api.register(store.installationId, store.deviceIdentifier)
                    token = response.first
                    store.token = token
                    response.second
                } else {
                    api.identify(token, store.deviceIdentifier)
                }
                applyBootstrap(issued)
                activeToken = token
                while (isActive) {
                    val bootstrap = api.bootstrap(token)
                    applyBootstrap(bootstrap)
                    val playable = bootstrap.status == "trial" || bootstrap.status == "licensed"
                    // Example: if version v failed at time t, the same v is not retried before t +
                    // 60000 ms unless a flag is set or the list version changes; a new playlist
                    // version is ready at once.
                    val retryReady =
                        failedVersion != bootstrap.playlistVersion ||
                            System.currentTimeMillis() >= retryLoadAt
                    val listChanged = playlistsVersion != bootstrap.playlistsVersion
                    // Fetches the source only when playable with a playlist version, when
                    // something calls for a reload, and when either the retry delay has passed or
                    // a forced condition applies.
                    if (
                        playable &&
                        bootstrap.playlistVersion != null &&
                        (
                            refreshCatalog ||
                                refreshPlaylistList ||
                                listChanged ||
                                !matchesAssignment(loadedSource, bootstrap)
                        ) &&
                        (retryReady || refreshPlaylistList || listChanged || refreshCatalog)
                    ) {
                        mutableState.value = mutableState.value.copy(playlistsBusy = true)
                        val response = api.source(token)
                        updatePlaylists(response)
                        playlistsVersion = bootstrap.playlistsVersion
                        refreshPlaylistList = false
                        // A list-only change keeps the current catalog; the catalog is reloaded
                        // only for a different source or a forced refresh.
                        if (refreshCatalog || loadedSource != response.source) {
                            loadCatalog(response.source)
                        }
                    }
                    mutableState.value = mutableState.value.copy(loading = false, playlistsBusy = false)
                    // Waits the interval given by the server, at least 3 s; pollAfterSeconds 0
                    // gives 3000 ms and 30 gives 30000 ms.
                    delay(maxOf(bootstrap.pollAfterSeconds, 3L) * 1000)
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // A 401 means the token was rejected: everything including the token is wiped, and
                // after 500 ms connect registers again because store.token is now null.
                if (error is ApiException && error.status == 401) {
                    clearSubscription()
                    cancelCatalogWork()
                    provider.clear()
                    loadedSource = null
                    store.token = null
                    activeToken = null
                    mutableState.value = TvState(hideAdult = mutableState.value.hideAdult, loading = true, deviceIdentifier = store.deviceIdentifier)
                    delay(500)
                    connect()
                } else {
                    mutableState.value = mutableState.value.copy(
                        loading = false,
                        playlistsBusy = false,
                        playlistsError = R.string.playlists_load_error,
                        error = R.string.connection_error,
                    )
                }
            }
        }
    }

    /**
     * Runs inside the caller's coroutine (the polling job or the switch job), so cancelling that
     * job also cancels the load.
     */
    internal suspend fun loadCatalog(source: PlaylistSource) {
        cancelCatalogWork()
        // Captured after cancelCatalogWork so that any later cancel, such as applyBootstrap seeing
        // a reassignment, invalidates this load.
        val generation = catalogGeneration
        provider.clear()
        loadedSource = null
        mutableState.value = mutableState.value.withoutPlaylistContent().copy(
            loading = true,
            playlistsError = null,
        )
        store.preparePlaylist(source)
        provider.hiddenCategories = store.hiddenCategories(libraryScope(source))
        refreshSubscription(source)
        remainingJob?.cancel()
        try {
            val first = provider.load(source)
            // The catalog was cancelled or replaced during the load, so this result is discarded.
            if (generation != catalogGeneration) return
            loadedSource = source
            itemsJob?.cancel()
            // Any item load started against the old catalog is invalidated.
            itemsGeneration++
            failedVersion = null
            refreshCatalog = false
            liveHistoryOrder = store.recentLiveChannels(libraryScope(source))
            mutableState.value = mutableState.value.copy(
                libraryScope = libraryScope(source),
                hiddenCategories = provider.hiddenCategories,
                loading = false,
                catalog = first,
                items = emptyList(),
                selectedContentType = null,
                selectedCategoryId = null,
                libraryFilter = LibraryFilter.ALL,
                favoriteKeys = store.favorites(libraryScope(source)),
                recentLiveKeys = liveHistoryOrder,
                itemsLoading = false,
                selected = null,
                playEpisode = null,
                fullScreen = false,
                focusDrawerOnReturn = true,
                error = null,
            )
            // Sections still loading are filled in by a separate job, so the first part of the
            // catalog is usable at once.
            if (first.sections.any { it.loading }) {
                remainingJob = viewModelScope.launch { loadRemaining(generation) }
            }
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            // Records the failure so the polling loop waits RetryDelay (60 s) before loading this
            // version again.
            refreshCatalog = false
            failedVersion = source.version
            retryLoadAt = System.currentTimeMillis() + RetryDelay
            mutableState.value = mutableState.value.copy(
                loading = false,
                playlistsError = R.string.playlist_error,
                error = R.string.playlist_error,
            )
        }
    }

    /**
     * Each round publishes the provider's catalog; sections still marked loading count as failed,
     * show catalog_retry and wait 60 s before the next round, while a null result or no failed
     * sections ends the loop.
     */
    private suspend fun loadRemaining(generation: Int) {
        while (true) {
            val catalog = provider.loadRemaining() ?: return
            val current = mutableState.value
            // Checked after the suspension, so a replaced catalog's data is never published.
            if (generation != catalogGeneration) return
            val failed = catalog.sections.filter { it.loading }
            mutableState.value = current.copy(
                catalog = catalog,
                error = if (failed.isEmpty()) current.error else R.string.catalog_retry,
            )
            // When the state had sectionLoading set and the selected type no longer has a loading
            // section, items reload from page 1.
            if (current.sectionLoading) {
                val stillLoading = catalog.sections.any {
                    it.type == current.selectedContentType && it.loading
                }
                if (!stillLoading) {
                    loadItems(reset = true)
                }
            }
            if (failed.isEmpty()) return
            delay(RetryDelay)
        }
    }

    /**
     * Rereads the hidden set; a now-hidden selected category moves to the first visible one, and a
     * now-hidden selected item stops playback, after which items reload and the live selection is
     * kept.
     */
    fun applyCategoryVisibility() {
        val state = mutableState.value
        val scope = state.libraryScope ?: return
        val hidden = store.hiddenCategories(scope)
        provider.hiddenCategories = hidden
        var next = state.copy(hiddenCategories = hidden)
        if (state.selectedContentType in categoryContentTypes) {
            if (state.selectedCategoryId != null && visibleCategories(next, state.selectedContentType ?: "").none { it.id == state.selectedCategoryId }) {
                val category = visibleCategories(next, state.selectedContentType ?: "").firstOrNull()
                next = next.copy(selectedCategoryId = category?.id)
            }
            val selected = state.selected
            if (selected != null && !provider.isItemVisible(selected)) {
                epgJob?.cancel()
                next = next.copy(
                    selected = null,
                    playEpisode = null,
                    fullScreen = false,
                    seriesDetails = null,
                    selectedSeason = null,
                    epg = null,
                    focusDrawerOnReturn = true,
                )
            }
        }
        mutableState.value = next
        if (next.selectedContentType in categoryContentTypes) {
            loadItems(reset = true, preserveLiveSelection = true)
        }
    }

    /**
     * Cancels polling and forgets the source so a late result cannot restore the cleared info.
     */
    private fun clearSubscription() {
        subscriptionJob?.cancel()
        subscriptionJob = null
        subscriptionSource = null
        mutableState.value = mutableState.value.copy(subscription = null)
    }

    private fun refreshSubscription(source: PlaylistSource) {
        // With the same source the old info stays shown until the refresh returns; a new source
        // blanks it right away.
        val sameSource = source == subscriptionSource
        subscriptionJob?.cancel()
        subscriptionSource = source
        if (!sameSource) {
            mutableState.value = mutableState.value.copy(subscription = null)
        }
        subscriptionJob = viewModelScope.launch {
            while (isActive) {
                // A failed request produces an empty SubscriptionInfo instead of stopping the
                // loop, and the next attempt comes after 15 minutes.
                val info = try {
                    provider.subscription(source)
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    SubscriptionInfo()
                }
                // Checked after the suspension, so results for a source that was replaced
                // meanwhile are dropped.
                if (!isActive || subscriptionSource != source) return@launch
                mutableState.value = mutableState.value.copy(subscription = info)
                delay(SubscriptionRefreshDelay)
            }
        }
    }

    /**
     * Drops a loaded catalog that no longer matches the assignment, clears the subscription when
     * it mismatches or the status is not playable, and clears catalog work when there is no
     * playlist version or no playable status.
     */
    internal fun applyBootstrap(bootstrap: Bootstrap) {
        loadedSource?.takeUnless { matchesAssignment(it, bootstrap) }?.let {
            cancelCatalogWork()
            provider.clear()
            loadedSource = null
            mutableState.value = mutableState.value.withoutPlaylistContent()
        }
        if (
            !matchesAssignment(subscriptionSource, bootstrap) ||
            bootstrap.status !in setOf("trial", "licensed")
        )
            clearSubscription()
        if (bootstrap.playlistVersion == null || bootstrap.status !in setOf("trial", "licensed")) {
            cancelCatalogWork()
            provider.clear()
            loadedSource = null
            failedVersion = null
        }
        val current = mutableState.value.withBootstrap(bootstrap, store.deviceIdentifier)
        // True while loadRemaining is retrying failed sections, so its catalog_retry message
        // survives the merge.
        val retryAfterError = current.error == R.string.catalog_retry &&
            current.catalog?.sections?.any { it.loading } == true
        // The error is cleared unless a catalog load failed for this version or remaining sections
        // are still being retried.
        mutableState.value = current.copy(
            error = if (failedVersion == null && !retryAfterError) null else current.error,
        )
    }

    private companion object {
        /**
         * RetryDelay is 60 s between retries; SubscriptionRefreshDelay is 15 minutes between
         * subscription polls.
         */
        const val RetryDelay = 60_000L
        const val SubscriptionRefreshDelay = 15 * 60_000L
    }
}

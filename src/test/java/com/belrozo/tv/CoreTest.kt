/*
 * Exercises the core rules, mostly through a launched MainActivity. These cover registration and
 * token renewal with the StandIns backend, device reset, copying credentials, retry controls,
 * favourites and recent channels per library scope, channel keys, category and adult hiding, and
 * bootstrap handling. The pure helpers are tested on plain values: visibleCategories,
 * matchesAssignment, withAdjacentLiveChannel and libraryScope. app and store are read from the
 * running application each time, so they see what the view model wrote. ticking moves the paused
 * clock a second per check, so poll delays and back-offs pass within 20 seconds of real time.
 */
package com.belrozo.tv

import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.belrozo.tv.stubs.StandIns
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** The jobs that rest on the core (MainViewModel, TvState, DeviceStore, BelrozoApi), and its rules. */
class CoreTest : AppTest() {
    /**
     * Getters rather than stored values, so each read goes to the application Robolectric built
     * for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<BelrozoApplication>()
    private val store get() = app.store

    /**
     * single fails the test unless exactly one registration on the backend carries this
     * installation id.
     */
    private fun device() = StandIns.registeredDevices().single { it.installationId == store.installationId }

    /** Waits for [done] while the paused clock runs on a second at a time (poll delays, back-offs). */
    private fun ticking(done: () -> Boolean) = compose.waitUntil(20_000) {
        // Unlike waitFor, this advances the paused clock a full second each round, so delayed work
        // such as the next poll becomes due.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        done()
    }

    /** Behind the licence check, on the live screen's first category (News, 20 channels). */
    private fun live(): MainViewModel = licensed().also { model ->
        model.selectContentType("live")
        // Items appear without a selectCategory call, so entering the live screen picks its first
        // category on its own.
        waitFor { model.state.value.items.isNotEmpty() }
    }

    @Test
    fun pollsTheBootstrapAndRegistersAfreshWhenTheTokenIsRefused() {
        val model = launch()
        // Startup stored a token, and it is the same token the backend holds for this device.
        val first = store.token!!
        assertEquals(first, device().deviceToken)
        // Startup loading has finished before the token is revoked below.
        waitFor { !model.state.value.loading }
        // Registering this installation again revokes the app's token: the next poll gets a 401.
        val revoking = runBlocking { app.api.register(store.installationId, store.deviceIdentifier) }.first
        // The app's token must be none of the three: not cleared, not the refused one and not the
        // test's, which shows the app registered again by itself.
        ticking { store.token !in setOf(null, first, revoking) && model.state.value.deviceKey != null }
        assertEquals(store.token, device().deviceToken)
        // The backend grants no licence, so the renewed bootstrap reports expired.
        assertEquals("expired", model.state.value.accessStatus)
    }

    @Test
    fun copiesADeviceCredentialWithTheCopiedHint() {
        val key = launch().state.value.deviceKey!!
        // The key is shown once registration is done, and clicking its text copies it.
        waitForText(key)
        compose.onNodeWithText(key).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first clip item holds exactly the key text.
        assertEquals(key, clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("Copied").assertExists()
    }

    @Test
    fun checkButtonAndErrorToastRetry() {
        val model = launch()
        waitFor { !model.state.value.loading }
        // Kept so the job can be compared once Check playlist has been pressed.
        val polling = model.connectionJob
        compose.onNodeWithText("Check playlist").performScrollTo().performClick()
        compose.waitForIdle()
        // A different job instance shows that the button started a new connection.
        assertNotSame(polling, model.connectionJob)
        // licensed cancels that new job and applies a licensed bootstrap, so that a catalog can
        // load.
        licensed(model)
        model.selectContentType("movies")
        waitFor { model.state.value.items.isNotEmpty() }
        // Raises the error as a playback failure would; the toast shows the catalog_error text.
        model.playbackError(R.string.catalog_error)
        compose.onNodeWithText("The library could not be loaded.").performClick()
        compose.waitForIdle()
        // Clicking the toast cleared the error and left a connection job running again.
        assertNull(model.state.value.error)
        assertTrue(model.connectionJob!!.isActive)
    }

    @Test
    fun resetDeviceUnregistersAndRegistersAfresh() {
        val model = launch()
        val old = device()
        // ticking lets the unregister and the new registration, with their delays, run on the
        // paused clock.
        model.resetDevice()
        ticking { model.state.value.deviceKey.let { it != null && it != old.deviceKey } }
        // A new key shows the backend dropped the device: registering again alone keeps the key.
        assertEquals(model.state.value.deviceKey, device().deviceKey)
        // The stored token matches the backend's and differs from the old one, so the reset also
        // renewed the credentials.
        assertEquals(store.token, device().deviceToken)
        assertNotEquals(old.deviceToken, store.token)
    }

    @Test
    fun favouritesAreKeptPerPlaylistAcrossReloadsAndFilterTheList() {
        val model = live()
        // A channel other than the first, so the favourites filter has to pick it out and cannot
        // just keep the top item.
        val channel = model.state.value.items[3]
        model.toggleFavorite(channel)
        // Reloading the catalog keeps the mark, because favourites are stored per library scope.
        licensed(model)
        assertEquals(setOf(channel.libraryKey), model.state.value.favoriteKeys)
        model.selectContentType("live")
        model.selectLibraryFilter(LibraryFilter.FAVORITES)
        // Under the FAVORITES filter, the list narrows to the one marked channel.
        waitFor { model.state.value.items == listOf(channel) }
        model.selectItem(channel)
        // Unmarking while the filter is active empties the list.
        model.toggleFavorite(channel)
        waitFor { model.state.value.items.isEmpty() && !model.state.value.itemsLoading }
        // The list follows, while the channel keeps playing.
        assertEquals(channel, model.state.value.selected)
        // The stored set for this scope is emptied too, not just the shown list.
        assertTrue(store.favorites(model.state.value.libraryScope!!).isEmpty())
    }

    @Test
    fun recentChannelsPutTheLatestFirstOnceAndSurviveAReload() {
        val model = live()
        val (a, b) = model.state.value.items
        // Selecting a, b, then a again moves a to the front without a duplicate, so the keys read
        // a, b.
        listOf(a, b, a).forEach(model::selectItem)
        val keys = listOf(a.libraryKey, b.libraryKey)
        assertEquals(keys, model.state.value.recentLiveKeys)
        // The order survives a reload because it is stored per library scope.
        licensed(model)
        assertEquals(keys, model.state.value.recentLiveKeys)
        model.selectContentType("live")
        model.selectLibraryFilter(LibraryFilter.RECENT_VIEWED)
        // The RECENT_VIEWED filter lists the channels in the same order.
        waitFor { model.state.value.items == listOf(a, b) }
    }

    @Test
    fun channelKeysStepFromTheEndsWrapAndStopOffTheLiveScreen() {
        val model = live()
        val channels = model.state.value.items
        compose.waitForIdle()
        val activity = activity()
        // dispatchKeyEvent returns whether the activity consumed the event.
        fun press(code: Int, repeat: Int = 0) = activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))
        // With nothing selected, channel down lands on the last channel, and channel up from there
        // wraps to the first.
        assertTrue(press(KeyEvent.KEYCODE_CHANNEL_DOWN))
        assertEquals(channels.last(), model.state.value.selected)
        press(KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(channels.first(), model.state.value.selected)
        // A held key's repeats are consumed but step nothing.
        assertTrue(press(KeyEvent.KEYCODE_CHANNEL_UP, repeat = 1))
        assertEquals(channels.first(), model.state.value.selected)
        model.showContentMenu()
        compose.waitForIdle()
        // Once the content menu shows, the activity drops its channel-key handler, so these keys
        // act only on the live screen.
        assertNull(activity.onChannelKey)
    }

    @Test
    fun hidingTheOpenCategoryFallsBackAndClosesItsChannel() {
        val model = live()
        val channel = model.state.value.items.first()
        model.selectItem(channel)
        // Selecting the playing channel a second time opens it full screen.
        model.selectItem(channel)
        assertTrue(model.state.value.fullScreen)
        // Hiding category 101 through the store, with no view model call, still reaches the
        // screen.
        store.setCategoryVisible(model.state.value.libraryScope!!, "live", "101", false)
        // The list falls back to category 102, whose first channel is NL: Sport 1.
        waitFor { model.state.value.items.firstOrNull()?.name == "NL: Sport 1" }
        val state = model.state.value
        assertEquals("102", state.selectedCategoryId)
        // A channel from the hidden category is closed and full screen is left.
        assertTrue(state.selected == null && !state.fullScreen)
    }

    @Test
    fun adultSettingReachesTheListsAndLeavesAnAdultCategory() {
        val model = live()
        // Re-reads the state on every call, so the waits below see each change.
        val adultShown = { visibleCategories(model.state.value, "live").any { it.id == "105" } }
        assertFalse(adultShown())
        // The store setting alone, with no view model call, reaches the visible categories.
        store.setShowAdult(true)
        waitFor { adultShown() }
        model.selectCategory("105")
        // Category 105 holds four live channels.
        waitFor { model.state.value.items.size == 4 }
        model.selectItem(model.state.value.items.first())
        // Turning adult content off while inside 105 moves back to 101, whose first channel is NL:
        // Nieuws 24, and closes the selected channel.
        store.setShowAdult(false)
        waitFor { model.state.value.items.firstOrNull()?.name == "NL: Nieuws 24" }
        assertFalse(adultShown())
        assertEquals("101", model.state.value.selectedCategoryId)
        assertNull(model.state.value.selected)
    }

    @Test
    fun aBootstrapThatNamesAnotherVersionOrNoLongerGrantsDropsTheCatalog() {
        val model = licensed()
        // A licensed grant for playlist version 1, the version of the loaded source.
        val granted = Bootstrap("licensed", null, null, null, null, null, null, 1, 60)
        model.applyBootstrap(granted)
        // The same grant keeps the loaded catalog.
        assertNotNull(model.state.value.catalog)
        model.applyBootstrap(granted.copy(playlistVersion = 2))
        // A different playlist version drops the catalog.
        assertNull(model.state.value.catalog)
        licensed(model)
        model.applyBootstrap(granted.copy(status = "expired"))
        // A status other than licensed deactivates the app and clears the provider's library
        // scope.
        assertFalse(model.state.value.activated)
        assertNull(model.provider.libraryScope)
    }

    @Test
    fun visibleCategoriesKeepTheTypeAndDropHiddenAndAdultOnes() {
        // Ids follow list positions: 0 News, 1 Adults 18+, 2 Sussex, 3 XXX Night, 4 Sport.
        val names = listOf("News", "Adults 18+", "Sussex", "XXX Night", "Sport")
        val categories = names.mapIndexed { index, name -> Category("$index", "live", name, 1) } +
            Category("9", "movies", "Drama", 1)
        val state = TvState(
            catalog = Catalog("P", 1, emptyList(), categories),
            hiddenCategories = mapOf("live" to setOf("4")),
        )
        // With TvState's defaults, 1 and 3 drop out as adult, 4 as hidden, and movies category 9
        // never appears under live; Sussex stays even though its name contains sex.
        assertEquals(listOf("0", "2"), visibleCategories(state, "live").map { it.id })
        // With hideAdult false, 1 and 3 come back, but hidden 4 stays out.
        assertEquals(listOf("0", "1", "2", "3"), visibleCategories(state.copy(hideAdult = false), "live").map { it.id })
        // A null category id counts as visible.
        assertTrue(categoryVisible("live", null, state.hiddenCategories))
    }

    @Test
    fun matchesAssignmentNeedsTheVersionAndAnyNamedPlaylistId() {
        val source = PlaylistSource("P", 1, "http://p", null, "a")
        fun boot(version: Long?, id: String? = null) = Bootstrap("licensed", null, null, null, null, null, null, version, 5, id)
        // A matching version is enough when the bootstrap names no id. A named id must equal the
        // source's id. A source without an id fails against a named one, and a null source never
        // matches.
        assertTrue(matchesAssignment(source, boot(1)))
        assertTrue(matchesAssignment(source, boot(1, "a")))
        assertFalse(matchesAssignment(source, boot(2, "a")))
        assertFalse(matchesAssignment(source, boot(1, "b")))
        assertFalse(matchesAssignment(source.copy(id = null), boot(1, "a")))
        assertFalse(matchesAssignment(null, boot(null)))
    }

    @Test
    fun adjacentLiveChannelGrowsThePageAndLeavesOtherCasesAlone() {
        // Five live items that differ only by their index.
        val channels = (1..5).map { CatalogItem("$it", "$it", "live", it, "C$it", null, null, null, null, null, false, "u$it") }
        val live = TvState(selectedContentType = "live")
        // Step 1 from no selection picks the first channel, and page 1 of size 2 shows two items
        // with more to come.
        val first = live.withAdjacentLiveChannel(channels, 1, 2)
        assertEquals(listOf(channels[0], 1, 2, true), listOf(first.selected, first.itemPage, first.items.size, first.hasMoreItems))
        // Step -1 from the first wraps to the fifth channel; the page grows to 3, since 3 pages of
        // 2 cover all 5, and hasMoreItems turns false.
        val last = first.withAdjacentLiveChannel(channels, -1, 2)
        assertEquals(listOf(channels[4], 3, channels, false), listOf(last.selected, last.itemPage, last.items, last.hasMoreItems))
        // The page never shrinks when the step wraps back to the top.
        assertEquals(3, last.withAdjacentLiveChannel(channels, 1, 2).itemPage)
        val one = live.copy(selected = channels[0])
        // The same instance comes back unchanged for a single channel, a step other than plus or
        // minus one, an empty list or a content type other than live.
        assertSame(one, one.withAdjacentLiveChannel(channels.take(1), 1, 2))
        assertSame(one, one.withAdjacentLiveChannel(channels, 2, 2))
        assertSame(one, one.withAdjacentLiveChannel(emptyList(), 1, 2))
        val movies = one.copy(selectedContentType = "movies")
        assertSame(movies, movies.withAdjacentLiveChannel(channels, 1, 2))
    }

    @Test
    fun libraryScopeFollowsTheIdElseServerAndUserAndMigratesLegacyDataOnce() {
        val legacy = PlaylistSource("A", 1, "http://a", XtreamCredentials("http://h/", "u", "p"))
        // Without an id, the scope comes from the server and user: a trailing slash, the name,
        // version, URL and password make no difference.
        assertEquals(libraryScope(legacy), libraryScope(PlaylistSource("B", 2, "http://b", XtreamCredentials("http://h", "u", "q"))))
        // Another user gives another scope.
        assertNotEquals(libraryScope(legacy), libraryScope(legacy.copy(xtream = XtreamCredentials("http://h", "v", "p"))))
        // Without Xtream credentials, the playlist URL tells scopes apart.
        assertNotEquals(libraryScope(PlaylistSource("M", 1, "http://m", null)), libraryScope(PlaylistSource("M", 1, "http://n", null)))
        val source = legacy.copy(id = "7")
        // With an id, only the id decides the scope.
        assertEquals(libraryScope(source), libraryScope(PlaylistSource("C", 3, "http://c", null, "7")))
        // Favourites and history kept under the id-less scope move to the id's scope, once.
        store.saveFavorites(libraryScope(legacy), setOf("live:1"))
        // The legacy history holds a movie key and a repeated key; after migration only the live
        // keys remain, once each, in order.
        store.saveRecentLiveChannels(libraryScope(legacy), listOf("live:1", "movies:2", "live:1", "live:3"))
        store.preparePlaylist(source)
        assertEquals(setOf("live:1"), store.favorites(libraryScope(source)))
        assertEquals(listOf("live:1", "live:3"), store.recentLiveChannels(libraryScope(source)))
        store.setCategoryVisible(libraryScope(legacy), "live", "101", false)
        // The second preparePlaylist moves nothing, so the category hidden under the legacy scope
        // after the first call stays there and the id scope's live set is empty.
        store.preparePlaylist(source)
        assertEquals(emptySet<String>(), store.hiddenCategories(libraryScope(source))["live"])
    }
}

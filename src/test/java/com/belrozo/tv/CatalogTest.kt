/*
 * Checks catalog loading against the StandIns Xtream server. It covers section totals and
 * categories, a section that fails and is fetched later, paging and search, category and adult
 * hiding, EPG, series details, subscription days and a failing M3U source. Most tests go through
 * AppTest's licensed helpers and read MainViewModel state. The hiding test drives ProviderCatalog
 * alone, with no activity. FlakyLink sits between the app and the Xtream server so that series
 * calls fail until the test switches them back on.
 */
package com.belrozo.tv

import com.belrozo.tv.stubs.StandIns
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class CatalogTest : AppTest() {
    @Test
    fun loadsTheXtreamCatalogWithItsThreeSections() {
        val catalog = licensed().state.value.catalog!!
        // The list comparison also fixes the section order: live, movies, series.
        assertEquals(listOf(ContentSection("live", 153), ContentSection("movies", 13), ContentSection("series", 6)), catalog.sections)
        assertEquals(13, catalog.categories.size)
        assertEquals(Category("101", "live", "News", 20), catalog.categories.first())
    }

    @Test
    fun aSectionThatFailsStaysLoadingUntilLoadRemainingGetsIt() {
        // The provider's series actions fail for a while on the way to the Xtream stand-in.
        val link = FlakyLink()
        try {
            // Only the Xtream server URL is swapped for the link, so the credentials and every
            // other source field stay as they were.
            val model = loadLicensed(xtreamSource().let { it.copy(xtream = it.xtream!!.copy(serverUrl = link.url)) })
            // catalog_retry shows up once the series calls have failed while the other sections
            // loaded.
            waitFor { model.state.value.error == R.string.catalog_retry }
            assertEquals(listOf(false, false, true), model.state.value.catalog!!.sections.map { it.loading })
            // A section that has not arrived yet reports a total of 0.
            assertEquals(0, model.state.value.catalog!!.sections[2].total)
            link.failing = false
            // Runs the paused clock a minute ahead, so that any retry scheduled after a delay
            // becomes due.
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
            waitFor { model.state.value.catalog!!.sections.none { it.loading } }
            assertEquals(ContentSection("series", 6), model.state.value.catalog!!.sections[2])
            // With every section in, loadRemaining has nothing left to fetch and returns null.
            assertNull(runBlocking { model.provider.loadRemaining() })
        } finally {
            link.server.stop(0)
        }
    }

    @Test
    fun pagesAndSearchesTheVisibleItems() {
        val model = licensed()
        model.selectContentType("live")
        model.selectCategory("103")
        // The first page stops at 100 with hasMoreItems set, and loadMore brings the last 4 of the
        // 104.
        waitFor { !model.state.value.itemsLoading && model.state.value.items.size == 100 }
        assertTrue(model.state.value.hasMoreItems)
        model.loadMore()
        waitFor { model.state.value.items.size == 104 }
        assertFalse(model.state.value.hasMoreItems)
        // The query keeps its leading space, and the four Amsterdam channels still match it.
        model.search(" amsterdam")
        // Runs the main looper 300 ms of paused time ahead, so work scheduled after a delay can
        // run before the wait.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        waitFor { !model.state.value.itemsLoading && model.state.value.items.size < 100 }
        assertEquals(listOf("NL: Amsterdam TV", "NL: Amsterdam Plus", "NL: Amsterdam Eén", "NL: Amsterdam Extra"),
            model.state.value.items.map { it.name })
    }

    @Test
    fun hiddenCategoriesAndTheAdultRuleHideItems() {
        // Loads a fresh ProviderCatalog directly; runBlocking waits for the load to finish.
        val provider = ProviderCatalog().apply { runBlocking { load(xtreamSource()) } }
        fun live() = provider.liveChannels(null, "", LibraryFilter.ALL, emptySet(), emptyList())
        fun movies() = runBlocking { provider.items("movies", null, "", 1, LibraryFilter.ALL, emptySet(), emptyList()) }.items
        // These are the counts under the provider's default rules, against the 153 and 13 totals
        // the catalog reports.
        assertEquals(149, live().size)
        assertEquals(11, movies().size)
        // isItemVisible reads the current setting, so flipping it changes the Night Lounge result
        // without a reload.
        provider.setHideAdult(false)
        val lounge = live().single { it.name == "Night Lounge 1" }
        val sport = live().single { it.name == "NL: Sport 1" }
        assertTrue(provider.isItemVisible(lounge))
        provider.setHideAdult(true)
        assertFalse(provider.isItemVisible(lounge))
        // Hiding live category 102 on top of the adult rule takes the live list from 149 to 134,
        // while the movies stay at 11.
        provider.hiddenCategories = mapOf("live" to setOf("102"))
        assertFalse(provider.isItemVisible(sport))
        assertEquals(134, live().size)
        assertEquals(11, movies().size)
    }

    @Test
    fun selectingAChannelLoadsItsEpgInOrder() {
        val model = licensed()
        model.selectContentType("live")
        waitFor { model.state.value.items.isNotEmpty() }
        model.selectItem(model.state.value.items.first { it.name == "NL: Nieuws 24" })
        waitFor { model.state.value.epg != null }
        val epg = model.state.value.epg!!
        // Four slots of 1800 s cover two hours.
        assertEquals(4, epg.size)
        // The news schedule has 30-minute slots, one after the other, in seconds.
        epg.zipWithNext().forEach { (a, b) -> assertEquals(a.end, b.start) }
        epg.forEach { assertEquals(1800L, it.end - it.start); assertTrue(it.title.isNotBlank()) }
        // The listing starts at the programme on air (a slot may have ended since).
        assertTrue(System.currentTimeMillis() / 1000 - epg.first().start in 0 until 3600)
    }

    @Test
    fun selectingASeriesLoadsItsSeasonsAndEpisodes() {
        val model = licensed()
        model.selectContentType("series")
        waitFor { model.state.value.items.isNotEmpty() }
        model.selectItem(model.state.value.items.first { it.name == "EN: The Lighthouse Years (2020)" })
        waitFor { model.state.value.seriesDetails != null }
        val details = model.state.value.seriesDetails!!
        // Season names pair with their numbers, and episodes are grouped by season number.
        assertEquals(listOf(1 to "Season 1", 2 to "Season 2"), details.seasons.map { it.number to it.name })
        assertEquals(mapOf(1 to 4, 2 to 3), details.episodes.mapValues { it.value.size })
        // The first season starts selected.
        assertEquals(1, model.state.value.selectedSeason)
        val episode = details.episodes.getValue(2).first()
        assertTrue(episode.title.startsWith("EN: The Lighthouse Years (2020) - S02E01"))
        // Reading one byte shows that the stream URL is served, not merely well formed; read
        // returns -1 only on an empty body.
        assertTrue(URL(episode.streamUrl).openStream().use { it.read() } >= 0)
    }

    @Test
    fun subscriptionDaysComeFromTheXtreamUserInfo() {
        val model = licensed()
        waitFor { model.state.value.subscription != null }
        // remaining is measured from the current time, so the server's account expiry comes out as
        // 45 whole days.
        assertEquals(SubscriptionRemaining(SubscriptionStatus.DAYS, 45),
            model.state.value.subscription!!.remaining(System.currentTimeMillis()))
    }

    @Test
    fun anM3uSourceIsDownloadedButItsBlankPatternsFailTheLoad() {
        // The M3U patterns are deliberately blank (README, "Known limits"): the file is fetched and M3uParser fails on it.
        val source = PlaylistSource("M3U", 1, StandIns.m3uUrl, null)
        // The load fails with an exception that is not an IOException, so the download itself went
        // through and the failure came afterwards.
        val error = runCatching { runBlocking { ProviderCatalog().load(source) } }.exceptionOrNull()
        assertTrue(error != null && error !is IOException)
        val model = loadLicensed(source)
        // Through the view model, the same failure sets playlist_error in both error fields and
        // keeps no catalog.
        waitFor { model.state.value.error == R.string.playlist_error }
        assertEquals(R.string.playlist_error, model.state.value.playlistsError)
        assertNull(model.state.value.catalog)
    }

    /** A loopback link to the Xtream stand-in that answers 503 to series actions while [failing]. */
    private class FlakyLink {
        /**
         * Volatile, because the server's handler thread reads it while the test thread clears it.
         */
        @Volatile var failing = true
        /**
         * Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue size to the
         * system default.
         */
        val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        /**
         * Read after the server is bound, so it gives the chosen port.
         */
        val url get() = "http://127.0.0.1:${server.address.port}"

        init {
            server.createContext("/") { exchange ->
                try {
                    val path = exchange.requestURI.toString()
                    // Every other request is forwarded by fetching the same path and query from
                    // the Xtream server and passing its bytes on.
                    val body = if (failing && "action=get_series" in path) null else URL(StandIns.xtreamServerUrl + path).readBytes()
                    // A length of -1 tells HttpServer that the 503 carries no body.
                    exchange.sendResponseHeaders(if (body == null) 503 else 200, body?.size?.toLong() ?: -1)
                    body?.let { exchange.responseBody.write(it) }
                } finally {
                    // Closing in finally ends the exchange even if forwarding throws, so the
                    // client is never left waiting.
                    exchange.close()
                }
            }
            // Started in init, so the link already answers when its url is handed to the app; the
            // test stops it in its finally block.
            server.start()
        }
    }
}

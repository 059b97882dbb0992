/*
 * Drives the movie and series screens end to end through the Compose UI and MainViewModel's state,
 * and checks TmdbRatings on its own. Each UI test first calls open(), which launches the app,
 * passes the model through licensed(), clicks a library tile and waits for its items. Only after
 * that can `state` be read, since `model` is lateinit. Resume points are written straight into the
 * application's playbackHistory under the list's libraryScope before the item is clicked, so the
 * screens and the player can be checked against a known position.
 */
package com.belrozo.tv

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.Player
import com.belrozo.tv.stubs.StandIns
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class OnDemandTest : AppTest() {
    private lateinit var model: MainViewModel
    /**
     * A getter, so every read sees the latest state rather than a snapshot.
     */
    private val state get() = model.state.value
    private val history get() = (activity().application as BelrozoApplication).playbackHistory

    private fun open(tile: String) {
        model = licensed(launch())
        compose.onNodeWithText(tile).performClick()
        // Waiting for a non-empty list lets the tests read state.items right away; a tile whose
        // list stays empty fails here.
        waitFor { state.items.isNotEmpty() }
    }

    /** Moves the paused clock, which ExoPlayer's playback thread runs by, while waiting. */
    private fun playUntil(done: () -> Boolean) = waitFor { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); done() }

    private fun back() {
        activity().onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    @Test
    fun moviesBrowseSearchAndStartOver() {
        open("Movies")
        compose.onNodeWithText("Drama").performClick()
        // The comparison is on the exact list, so both the Drama filter and the order of the items
        // are checked.
        waitFor { state.items.map { it.name } == listOf("NL: De Stille Rivier (2018)", "EN: Paper Orchard (2022)", "EN: Winter Ledger (2017)", "EN: Glass Harbour (2024)") }
        compose.onNode(hasSetTextAction()).performTextInput("harbour")
        // Advances the paused main looper by a second so delayed work queued by the typed query
        // runs; the lowercase query still has to match "Glass Harbour".
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitFor { state.items.map { it.name } == listOf("EN: Glass Harbour (2024)") }
        // The app's TmdbRatings has no key, so no poster carries a rating badge.
        compose.onNodeWithText("★", substring = true).assertDoesNotExist()
        val movie = state.items.single()
        // 12_000 of 30_000 ms saved before the click makes the detail offer a resume, shown as
        // 0:00:12.
        history.save(movie.streamUrl!!, 12_000, 30_000, scope = state.libraryScope)
        compose.onNodeWithText(movie.name).performClick()
        compose.onNodeWithText("Resume from 0:00:12").assertExists()
        compose.onNodeWithText("Start over").performClick()
        // Start over writes position 0 to history at once, before the stream is even awaited.
        assertEquals(0L, history.get(movie.streamUrl!!, state.libraryScope)!!.positionMs)
        waitForStream(movie.streamUrl)
        assertEquals(0L, playerView()!!.player!!.currentPosition)
        back()
        assertFalse(state.fullScreen)
        compose.onNodeWithText(movie.name).assertExists()
    }

    @Test
    fun seriesSeasonsEpisodesAndResumeLatest() {
        open("Series")
        val show = "EN: The Lighthouse Years (2020)"
        compose.onNodeWithText(show).performClick()
        waitFor { state.seriesDetails != null }
        waitForText("$show - S01E01 - Arrival")
        // Episodes are keyed by season number, and getValue throws when season 2 is missing; its
        // second episode gets saved progress, its first is played from the list.
        val (stormWarning, returnEpisode) = state.seriesDetails!!.episodes.getValue(2).let { it[1] to it[0] }
        history.save(stormWarning.streamUrl, 7_000, 30_000, scope = state.libraryScope)
        compose.onNodeWithText("Season 2").performClick()
        waitForText(returnEpisode.title)
        // Clicking the Resume button selects the episode with saved progress, and its 7_000 ms
        // show as 0:00:07.
        compose.onNodeWithText("Resume ${stormWarning.title}").performClick()
        assertEquals(stormWarning, state.playEpisode)
        compose.onNodeWithText("Resume from 0:00:07").assertExists()
        compose.onNodeWithText("Back").performClick()
        compose.onNodeWithText(returnEpisode.title).performClick()
        assertEquals(returnEpisode, state.playEpisode)
        waitForStream(returnEpisode.streamUrl)
    }

    @Test
    fun playerResumesSeeksSavesAndReportsErrors() {
        open("Movies")
        val movie = state.items.first()
        val url = movie.streamUrl!!
        history.save(url, 12_000, 30_000, scope = state.libraryScope)
        compose.onNodeWithText(movie.name).performClick()
        compose.onNodeWithText("Resume from 0:00:12").performClick()
        waitForStream(url)
        val view = playerView()!!
        val player = view.player!!
        // Resuming puts the player at the saved 12_000 ms.
        assertEquals(12_000L, player.currentPosition)
        waitFor { player.isCurrentMediaItemSeekable }
        // Playback may run on while waiting: the double tap starts from the resume point again.
        player.seekTo(12_000)
        val start = SystemClock.uptimeMillis()
        // Two taps at three quarters of the width, 120 ms apart, each lifted after 20 ms: a double
        // tap on the right side. It skips 15 s, so 12_000 + 15_000 gives the 27_000 checked next.
        listOf(0 to MotionEvent.ACTION_DOWN, 20 to MotionEvent.ACTION_UP, 120 to MotionEvent.ACTION_DOWN, 140 to MotionEvent.ACTION_UP)
            .forEach { (at, action) -> view.dispatchTouchEvent(MotionEvent.obtain(start, start + at, action, view.width * .75f, view.height / 2f, 0)) }
        assertEquals(27_000L, player.currentPosition)
        waitForText("Forward 15 seconds")
        // Played to the end: the position is saved under the playlist's scope as finished.
        playUntil { player.playbackState == Player.STATE_ENDED }
        // Finished means the stored position is back to 0 while the 30_000 ms duration is kept.
        history.get(url, state.libraryScope)!!.let { assertEquals(0L to 30_000L, it.positionMs to it.durationMs) }

        // Every stream the stand-in lists plays, so the movie is pointed at an id it doesn't have (404).
        model.selectItem(movie.copy(streamUrl = url.replace("/${movie.providerId}.", "/404.")))
        // playUntil keeps the paused clock moving so the playback thread can reach the failure.
        playUntil { state.error != null }
        waitForText("This stream could not be played.")
        back()
        assertFalse(state.fullScreen)
    }

    @Test
    fun ratingBadgeScoresComeFromTmdbWithAKey() = runBlocking {
        // A refused key, or none at all, is expected to give a null score rather than throw inside
        // runBlocking.
        val ratings = TmdbRatings(StandIns.tmdbApiKey)
        // The year picks the 2021 film over the 1994 one; a title without votes has no score.
        assertEquals("7.5", ratings.score("EN: Harbour Lights (2021)"))
        assertNull(ratings.score("EN: Iron Meadow (2023)"))
        // tv = true looks the title up among series.
        assertEquals("8.4", ratings.score("EN: Tiny Kingdoms (2021)", tv = true))
        // The read access token gives the same score as the API key.
        assertEquals("7.5", TmdbRatings(StandIns.tmdbReadAccessToken).score("EN: Harbour Lights (2021)"))
        assertNull(TmdbRatings("wrong").score("EN: Harbour Lights (2021)"))
        assertNull(TmdbRatings().score("EN: Harbour Lights (2021)"))
    }
}

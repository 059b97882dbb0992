/*
 * Drives the live TV screen end to end. The test pages a category, searches, selects a channel
 * with its EPG and preview stream, marks a favourite and goes full screen with a channel key. It
 * then uses the favourites and recent filters and returns to the dashboard. playerView walks the
 * activity's view tree for the SeekGesturePlayerView, and waitForStream polls that view's player
 * until its current media item carries the expected URL.
 */
package com.belrozo.tv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The player view VideoPlayer shows now, if any. */
internal fun AppTest.playerView(): SeekGesturePlayerView? {
    // Depth first, so the first match in child order wins; null when no such view is attached.
    fun find(view: View): SeekGesturePlayerView? = view as? SeekGesturePlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
    return find(activity().window.decorView)
}

/** Waits until the shown player was handed [url]. */
internal fun AppTest.waitForStream(url: String?) = waitFor {
    // A null url waits until no player or media item is present, since the chain then yields null.
    playerView()?.player?.currentMediaItem?.localConfiguration?.uri?.toString() == url
}

class LiveTvTest : AppTest() {
    @Test
    fun pagesSearchesFavoursPreviewsAndStepsChannels() {
        val model = licensed(launch())
        val state = { model.state.value }
        compose.onNodeWithText("Live TV").performClick()
        compose.waitForIdle()
        // On a television the search field's editor takes the first focus, so the keyboard opens.
        assertTrue(shadowOf(activity().getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        compose.onNodeWithText("Regional").performClick()
        // Regional fills a first page of 100 with more left, and Load more brings it to 104.
        waitFor { state().items.size == 100 && state().hasMoreItems }
        // Scrolls the list to index 100, past the items, so the Load more button is composed and
        // can be clicked.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(state().items[0].name))).performScrollToIndex(100)
        compose.onNodeWithText("Load more").performClick()
        waitFor { state().items.size == 104 && !state().hasMoreItems }

        compose.onNodeWithText("News").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("nieuws")
        // Advances the paused clock a second so that a search scheduled after typing runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        waitFor { state().items.map { it.name } == listOf("NL: Nieuws 24", "NL: Nieuws Regio") }
        val (first, second) = state().items
        compose.onNodeWithText(first.name).performClick()
        waitFor { !state().epg.isNullOrEmpty() }
        waitForText(state().epg!!.first().title)
        waitForStream(first.streamUrl)
        // In the preview, the player starts at once without controls; full screen turns the
        // controls on.
        assertTrue(playerView()!!.player!!.playWhenReady && !playerView()!!.useController)
        compose.onNodeWithContentDescription("Add to favorites: ${first.name}").performClick()
        compose.onNodeWithContentDescription("Remove from favorites: ${first.name}").assertExists()

        compose.onNodeWithContentDescription("Open full screen").performClick()
        waitFor { state().fullScreen && playerView()!!.useController }
        // Channel up from the first of the two search results steps to the second.
        activity().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        assertEquals(second.id, state().selected?.id)
        waitForStream(second.streamUrl)
        // Back leaves full screen but keeps the channel playing.
        activity().onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        assertTrue(!state().fullScreen && state().selected?.id == second.id)

        compose.onNodeWithText("Favorites").performClick()
        waitFor { state().items == listOf(first) }
        compose.onNodeWithText("Recently viewed").performClick()
        // Recent lists the latest first: the second channel, then the first.
        waitFor { state().items.map { it.id } == listOf(second.id, first.id) }
        // A second back leaves the live screen for the dashboard and clears the content type.
        activity().onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        compose.onNodeWithText("Movies").assertExists()
        assertEquals(null, state().selectedContentType)
    }
}

/*
 * Chooses which top-level screen the TV app shows, based on the shared TvState and two locally
 * saved settings flags, and connects side effects to the hosting MainActivity. The `when` checks
 * its branches in a fixed priority: live playback, full-screen video, settings, playlist setup,
 * the content-type dashboard, and finally on-demand browsing. While live playback is active, the
 * activity's channel-key callback points at the model. Full screen locks the screen to landscape.
 * An error toast with a retry action appears on top of the current screen once the app is
 * activated and a content type is chosen.
 */
package com.belrozo.tv

import android.content.pm.ActivityInfo
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

private val Ink = Color(0xFF0B0B0A)
private val Paper = Color(0xFFF1EEE6)
private val Signal = Color(0xFFFF4A22)

@Composable
internal fun BelrozoScreen(state: TvState, model: MainViewModel) {
    // Both flags are kept with rememberSaveable, so they survive the configuration change caused
    // by the forced landscape rotation.
    var settingsVisible by rememberSaveable { mutableStateOf(false) }
    var settingsPage by rememberSaveable { mutableStateOf("language") }
    val activity = LocalActivity.current as? MainActivity
    // This is false while settings are open, so settings replace live playback and channel keys
    // are detached.
    val liveActive = state.activated && state.selectedContentType == "live" && !settingsVisible

    // Keyed on liveActive, so the callback is reassigned each time it flips; onDispose clears it
    // on every restart and when leaving composition.
    DisposableEffect(activity, model, liveActive) {
        activity?.onChannelKey = if (liveActive) model::changeChannel else null
        onDispose { activity?.onChannelKey = null }
    }
    // When fullScreen turns false, the effect restarts and its onDispose resets the orientation to
    // unspecified, which releases the landscape lock.
    DisposableEffect(activity, state.fullScreen) {
        if (state.fullScreen) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        onDispose { activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
    }

    Box(Modifier.fillMaxSize().background(Ink)) {
        // Live is checked before fullScreen, so full-screen live playback stays in
        // LivePlaybackScreen; there, Back first leaves full screen and a second Back returns to
        // the content menu.
        when {
            liveActive -> {
                LivePlaybackScreen(state, model)
                BackHandler {
                    if (state.fullScreen) model.leaveFullScreen() else model.showContentMenu()
                }
            }
            state.fullScreen -> {
                VideoPlayer(
                    state.playbackUrl,
                    model::playbackError,
                    Modifier.fillMaxSize(),
                    state.canResumePlayback,
                    state.playEpisode?.title ?: state.selected?.name.orEmpty(),
                    model::leaveFullScreen,
                    historyScope = state.libraryScope,
                )
                BackHandler { model.leaveFullScreen() }
            }
            // This branch comes after fullScreen, so full-screen video still shows even when the
            // settings flag is true.
            settingsVisible -> SettingsScreen(state, settingsPage, { settingsVisible = false }, model::refreshPlaylists, model::selectPlaylist)
            !state.activated -> PlaylistSetupScreen(state, model::retry) {
                settingsPage = "language"
                settingsVisible = true
            }
            // The two callbacks open settings on different pages: "language" or "weather".
            state.selectedContentType == null -> DashboardScreen(state, model::selectContentType, model::retry,
                {
                    settingsPage = "language"
                    settingsVisible = true
                }, {
                    settingsPage = "weather"
                    settingsVisible = true
                })
            else -> {
                OnDemandScreen(
                    state,
                    model,
                )
                BackHandler { model.showContentMenu() }
            }
        }
        if (state.activated && state.selectedContentType != null) {
            state.error?.let { ErrorToast(it, model::retry) }
        }
    }
}

/**
 * The message is a string resource id. The row is both clickable and focusable, so a D-pad can
 * select it to trigger a retry.
 */
@Composable
private fun ErrorToast(message: Int, retry: () -> Unit) {
    val configuration = LocalConfiguration.current
    Row(
        Modifier
            .padding(start = 28.dp, top = 88.dp, end = 28.dp)
            .fillMaxWidth(if (configuration.screenWidthDp < 600) 1f else 0.58f)
            .background(Ink).border(2.dp, Signal).clickable(onClick = retry).focusable().padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).background(Signal, CircleShape))
        Spacer(Modifier.width(12.dp))
        Text(stringResource(message), Modifier.weight(1f), color = Paper)
    }
}

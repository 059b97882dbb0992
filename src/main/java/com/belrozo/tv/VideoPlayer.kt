/*
 * Plays one stream URL in an ExoPlayer hosted inside Compose and can resume from a position kept
 * in the application's playback history. VideoPlayer keys a PlaybackSession on url, resumable and
 * historyScope, so changing any of them disposes the old session and its player and builds a new
 * one. When a saved position exists, the session holds back preparation and shows a dialog until
 * the user picks a start point. After that it prepares and plays the stream. Positions are saved
 * on pause, on stop, at the end, every five seconds, after double-tap seeks and on disposal, but
 * only after the player has first reached the ready state. Lifecycle pause and resume events pause
 * playback and restart it.
 */
package com.belrozo.tv

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * controlsEnabled defaults to resumable, so unless a caller overrides it, looping content gets no
 * controller or seek gestures.
 */
@Composable
fun VideoPlayer(
    url: String?,
    onError: (errorMessageRes: Int) -> Unit,
    modifier: Modifier,
    resumable: Boolean = false,
    title: String = "",
    onExit: () -> Unit = {},
    controlsEnabled: Boolean = resumable,
    historyScope: String? = null,
) {
    // Changes to title, onExit or controlsEnabled recompose the same session and keep the same
    // player.
    key(url, resumable, historyScope) {
        PlaybackSession(url, onError, modifier, resumable, title, onExit, controlsEnabled, historyScope)
    }
}

/**
 * Owns one ExoPlayer for as long as it stays in composition and releases it on disposal.
 */
@Composable
private fun PlaybackSession(
    url: String?,
    onError: (errorMessageRes: Int) -> Unit,
    modifier: Modifier,
    resumable: Boolean,
    title: String,
    onExit: () -> Unit,
    controlsEnabled: Boolean,
    historyScope: String?,
) {
    val context = LocalContext.current
    val history = (context.applicationContext as BelrozoApplication).playbackHistory
    val lifecycleOwner = LocalLifecycleOwner.current
    // The listener is registered once per player, so it reads onError through this state to call
    // the latest callback.
    val currentOnError by rememberUpdatedState(onError)
    // Read once per session; it is null when the session is not resumable or has no url.
    val saved = remember { if (resumable && url != null) history.get(url, historyScope) else null }
    // Null means waiting for the user's choice in the resume dialog, and 0 means start at once.
    // For example, a saved positionMs of 90000 gives null, while no saved entry or a saved 0 gives
    // 0.
    val startPosition = remember { mutableStateOf<Long?>(if ((saved?.positionMs ?: 0L) > 0L) null else 0L) }
    val player = remember {
        ExoPlayer.Builder(
            context,
            DefaultRenderersFactory(context)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true),
        )
            .setSeekBackIncrementMs(15_000)
            .setSeekForwardIncrementMs(15_000)
            .build().apply {
            // Non-resumable content loops forever.
            repeatMode = if (resumable) Player.REPEAT_MODE_OFF else Player.REPEAT_MODE_ONE
            // Text tracks start out disabled.
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
        }
    }
    // Gates every save, so positions read before the player first reaches STATE_READY are never
    // written.
    val ready = remember { mutableStateOf(false) }
    // Shared by the lifecycle observer and the start effect to defer or restore playback across
    // ON_RESUME.
    val playOnResume = remember { mutableStateOf(false) }
    val playerView = remember { mutableStateOf<PlayerView?>(null) }
    val controlsVisible = remember { mutableStateOf(false) }
    // Holds an increasing id and the seek direction. The id makes two seeks in the same direction
    // produce unequal values, so the 800 ms hide timer restarts.
    val seekFeedback = remember { mutableStateOf<Pair<Long, Boolean>?>(null) }
    val feedbackId = remember { mutableLongStateOf(0L) }

    // A new value cancels the running delay. Resetting to null relaunches the effect, which then
    // does nothing.
    LaunchedEffect(seekFeedback.value) {
        if (seekFeedback.value != null) {
            delay(800)
            seekFeedback.value = null
        }
    }

    DisposableEffect(player, lifecycleOwner) {
        val listener = object : Player.Listener {
            // Only logs the audio tracks, for diagnostics.
            override fun onTracksChanged(tracks: Tracks) {
                tracks.groups
                    .filter { it.type == C.TRACK_TYPE_AUDIO }
                    .forEach { group ->
                        for (trackIndex in 0 until group.length) {
                            val format = group.getTrackFormat(trackIndex)
                            Log.d(
                                "PlaybackAudio",
                                "mime=${format.sampleMimeType} channels=${format.channelCount} rate=${format.sampleRate} " +
                                    "supported=${group.isTrackSupported(trackIndex)} " +
                                    "selected=${group.isTrackSelected(trackIndex)}",
                            )
                        }
                    }
            }

            // Every playback error is reported with the same message resource.
            override fun onPlayerError(error: PlaybackException) {
                currentOnError(R.string.stream_error)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) ready.value = true
                if (playbackState == Player.STATE_ENDED) {
                    // At the end, playbackState is STATE_ENDED, so the save records ended = true.
                    savePosition(resumable, url, history, player, historyScope, ready)
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (!isPlaying) savePosition(resumable, url, history, player, historyScope, ready)
            }

            override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
                // Text tracks were re-enabled without an explicit text override:
                // disable them again.
                if (C.TRACK_TYPE_TEXT in parameters.disabledTrackTypes) return
                // An explicit text override is a deliberate choice and is kept.
                if (parameters.overrides.values.any { it.type == C.TRACK_TYPE_TEXT }) return
                // Proceeds only while ignoredTextSelectionFlags equals every flag except
                // SELECTION_FLAG_FORCED. Setting the parameters below fires this callback again,
                // but text is then disabled, so the first check returns and no loop forms.
                if (parameters.ignoredTextSelectionFlags != C.SELECTION_FLAG_FORCED.inv()) return
                player.trackSelectionParameters = parameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            }
        }
        // Save and pause when the app goes to the background; resume on return if it was playing.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                // The position is saved before pausing, and playWhenReady is recorded before
                // pause() clears it.
                Lifecycle.Event.ON_PAUSE -> {
                    savePosition(resumable, url, history, player, historyScope, ready)
                    playOnResume.value = player.playWhenReady
                    player.pause()
                }
                // Playback restarts only if it was playing at ON_PAUSE or the start effect
                // deferred it, and the flag is then cleared.
                Lifecycle.Event.ON_RESUME -> {
                    if (playOnResume.value) {
                        player.play()
                        playOnResume.value = false
                    }
                }
                else -> Unit
            }
        }
        player.addListener(listener)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Saving runs before release, so the position is read from a player that is still live.
        onDispose {
            savePosition(resumable, url, history, player, historyScope, ready)
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            player.removeListener(listener)
            player.release()
        }
    }

    // Waits for a non-null start position, in milliseconds, and runs again only if the user later
    // changes it.
    LaunchedEffect(startPosition.value) {
        val position = startPosition.value ?: return@LaunchedEffect
        // A null or blank url leaves the player idle, and no error is reported.
        if (url.isNullOrBlank()) return@LaunchedEffect
        player.setMediaItem(MediaItem.fromUri(url), position)
        player.prepare()
        // If the lifecycle has not yet resumed, ON_RESUME starts playback instead.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            player.play()
        } else {
            // Not resumed yet: start playing on ON_RESUME.
            playOnResume.value = true
        }
    }

    // Saves every five seconds until the session leaves composition and the coroutine is
    // cancelled.
    LaunchedEffect(player) {
        while (true) {
            delay(5_000)
            savePosition(resumable, url, history, player, historyScope, ready)
        }
    }

    // Move focus to the player view once playback has started.
    LaunchedEffect(playerView.value, controlsEnabled, startPosition.value) {
        // Focus is not moved while the resume dialog is pending, so the dialog keeps it.
        if (controlsEnabled && startPosition.value != null) {
            playerView.value?.requestFocus()
        }
    }

    Box(modifier, contentAlignment = Alignment.TopStart) {
    // The factory runs once and inflates the custom view. The update block reapplies controls,
    // focusability and the seek handler on each recomposition, so changes to controlsEnabled or
    // startPosition reach the view.
    AndroidView(
        factory = { viewContext ->
            val view = LayoutInflater.from(viewContext).inflate(R.layout.player_view, null, false) as SeekGesturePlayerView
            view.controllerAutoShow = false
            view.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility -> controlsVisible.value = visibility == View.VISIBLE })
            view.player = player
            view.setShowSubtitleButton(true)
            view.useController = controlsEnabled
            playerView.value = view
            view
        },
        modifier = Modifier.fillMaxSize(),
        update = { view ->
            view.player = player
            view.useController = controlsEnabled
            view.isFocusable = controlsEnabled
            view.isFocusableInTouchMode = controlsEnabled
            view.setDoubleTapSeekEnabled(
                controlsEnabled && resumable && startPosition.value != null,
            )
            view.onDoubleTapSeek = { seekForward ->
                val seekCommand = if (seekForward) Player.COMMAND_SEEK_FORWARD else Player.COMMAND_SEEK_BACK
                if (player.isCurrentMediaItemSeekable && player.isCommandAvailable(seekCommand)) {
                    // The seek runs only when the item is seekable and the command is available,
                    // and it jumps by the 15 second increment set on the builder.
                    if (seekForward) player.seekForward() else player.seekBack()
                    // With feedbackId at 3, this sets (4, true) for a forward seek, then
                    // feedbackId becomes 4.
                    seekFeedback.value = feedbackId.longValue + 1 to seekForward
                    feedbackId.longValue += 1
                    savePosition(resumable, url, history, player, historyScope, ready)
                }
            }
        },
    )

        // The hint sits on the side matching the seek direction and disappears when the timer
        // clears seekFeedback.
        seekFeedback.value?.let { (_, seekForward) ->
            Text(
                text = stringResource(
                    if (seekForward) R.string.seek_forward_feedback else R.string.seek_back_feedback,
                ),
                color = androidx.compose.ui.graphics.Color.White,
                fontSize = 18.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                modifier = Modifier
                    .align(if (seekForward) Alignment.CenterEnd else Alignment.CenterStart)
                    .padding(24.dp)
                    .background(
                        androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.7f),
                        RoundedCornerShape(12.dp),
                    )
                    .padding(16.dp),
            )
        }
        // The back button follows the controller's visibility, which the listener set in the
        // factory reports.
        if (controlsEnabled && controlsVisible.value && startPosition.value != null) {
            BackButton(onExit, Modifier.align(Alignment.TopStart).padding(16.dp))
        }
    }

    if (startPosition.value == null && saved != null) {
        val colors = belrozoColors()
        val resumeFocus = remember { FocusRequester() }
        // Dismissing the dialog exits rather than starting playback.
        Dialog(onDismissRequest = onExit) {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .background(colors.surface, RoundedCornerShape(20.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            ) {
                Text(
                    title.ifBlank { stringResource(R.string.resume_playback) },
                    color = colors.text,
                    fontSize = 22.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                )
                // For example, 3725000 ms gives 3725 s, which is formatted as 1:02:05.
                val seconds = saved.positionMs / 1000
                val time = String.format(
                    java.util.Locale.ROOT,
                    "%d:%02d:%02d",
                    seconds / 3600,
                    (seconds / 60) % 60,
                    seconds % 60,
                )
                // Setting the saved position relaunches the start effect and hides the dialog.
                BelrozoAction(
                    stringResource(R.string.resume_from, time),
                    colors,
                    Modifier.fillMaxWidth().focusRequester(resumeFocus),
                    primary = true,
                ) { startPosition.value = saved.positionMs }
                BelrozoAction(stringResource(R.string.start_over), colors, Modifier.fillMaxWidth(), false) {
                    // Clears the stored entry to position 0 and duration 0 before playing from the
                    // start.
                    if (url != null) history.save(url, 0, 0L, scope = historyScope)
                    startPosition.value = 0
                }
                BelrozoAction(stringResource(R.string.back), colors, Modifier.fillMaxWidth(), false, onClick = onExit)
            }
            // Focus starts on the resume action.
            LaunchedEffect(Unit) { resumeFocus.requestFocus() }
        }
    }
}

/**
 * Writes nothing unless the session is resumable, has a url and has been ready at least once. The
 * ended flag comes from the player's current state.
 */
private fun savePosition(
    resumable: Boolean,
    url: String?,
    history: PlaybackHistory,
    player: ExoPlayer,
    historyScope: String?,
    ready: MutableState<Boolean>,
) {
    if (resumable && url != null && ready.value) {
        history.save(
            url,
            player.currentPosition,
            player.duration,
            ended = player.playbackState == Player.STATE_ENDED,
            scope = historyScope,
        )
    }
}

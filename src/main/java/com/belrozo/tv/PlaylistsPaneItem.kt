/*
 * Renders one playlist row as a settings row. The row is selected when its id equals the state's
 * active playlist id, and that flag drives the row's semantics, its click action and its trailing
 * label.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics

class PlaylistsPaneItem(
    private val items: List<PlaylistChoice>,
    private val state: TvState,
    private val colors: BelrozoColors,
    private val select: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items or the lookup throws. While playlistsBusy is true, every
        // row is disabled, the active one included.
        val playlist = items[index]
        val selected = playlist.id == state.activePlaylistId
        // The active playlist stays clickable; others only while switching is allowed.
        val enabled = !state.playlistsBusy && (selected || state.canSwitchPlaylists)
        SettingsRow(
            label = playlist.name,
            colors = colors,
            modifier =
            Modifier
                .fillMaxWidth()
                .semantics(properties = PlaylistActiveSelected(selected)),
            onClick = PlaylistSelectAction(selected, select, playlist),
            enabled = enabled,
            trailing = { PlaylistActiveLabel(selected, colors)() },
        )
    }
}

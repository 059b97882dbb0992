package com.belrozo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Playlists pane: heading, hint, refresh row, error and empty messages, and the list of playlists.
// The playlists are refreshed once when the pane first appears.
@Composable internal fun PlaylistsPane(
    state: TvState,
    colors: BelrozoColors, modifier: Modifier, refresh: () -> Unit, select: (String) -> Unit,
) {
    // The Unit key keeps recompositions from re-running this; it runs again only if the pane
    // leaves and re-enters composition.
    LaunchedEffect(Unit) {
        refresh()
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.playlists),
            color = colors.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            stringResource(R.string.playlists_hint),
            color = colors.secondary,
            fontSize = 14.sp,
        )

        val refreshLabel = stringResource(if (state.playlistsBusy) R.string.loading else R.string.refresh)
        // The row is disabled while busy, so a second refresh cannot start until the current one
        // ends.
        SettingsRow(refreshLabel, colors, Modifier.fillMaxWidth(), refresh, !state.playlistsBusy) {}

        state.playlistsError?.let {
            Text(stringResource(it), color = colors.accent, fontSize = 14.sp)
        }
        // The empty message is held back while a load is running, so it does not show before the
        // first result arrives.
        if (state.playlists.isEmpty() && !state.playlistsBusy) {
            Text(stringResource(R.string.playlists_empty), color = colors.secondary, fontSize = 16.sp)
        }

        // Weight lets the list fill the height left below the fixed rows above it.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(2.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by id keeps each row's item state across refreshes; two playlists sharing an
            // id would make the list throw.
            items(state.playlists.size, key = { state.playlists[it].id }) { index ->
                PlaylistsPaneItem(state.playlists, state, colors, select)(this, index)
            }
        }
    }
}

/*
 * Renders one row of an episode list by looking up the episode at the given index. The row shows
 * the episode number, its title and a trailing glyph. A click passes the model and the episode to
 * EpisodePlay.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

private class EpisodeItemContent(
    private val items: List<Episode>,
    private val colors: BelrozoColors,
    private val model: MainViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws, so the caller must pass the same list size it uses for
        // the item count.
        val episode = items[index]
        // Episode rows are never drawn as selected, and the click handler is kept until the model
        // or episode changes.
        CatalogListButton(
            selected = false,
            colors = colors,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
            onClick = remember(model, episode) { EpisodePlay(model, episode) },
        ) {
            // Untitled episodes fall back to a localized "Episode N" label.
            val episodeTitle = episode.title.ifBlank { stringResource(R.string.episode, episode.number) }
            // The weight lets the title fill the leftover width, so the spacer and glyph stay at
            // the row's end.
            Text(
                "${episode.number}. $episodeTitle",
                modifier = Modifier.weight(1f),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp,
            )
            Spacer(Modifier.width(8.dp))
            Text("\u25B6", fontSize = 14.sp)
        }
    }
}

/*
 * Renders one season chip in a lazy list, highlighted when the state's selected season number
 * matches. A click passes the model and season to SeasonSelect. The shared focus requester is
 * attached only to the chip at index 0, and only when lastEpisode is null.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

internal class SeasonItemContent(
    private val items: List<Season>,
    private val state: TvState,
    private val colors: BelrozoColors,
    private val chip: Modifier,
    private val lastEpisode: Episode?,
    private val first: FocusRequester,
    private val model: MainViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val season = items[index]
        // Selection is compared by season number, so seasons sharing a number would all be
        // highlighted.
        val seasonSelected = state.selectedSeason == season.number
        // Without a resumable episode, initial focus goes to the first season chip.
        val seasonChip = chip.then(if (lastEpisode == null && index == 0) Modifier.focusRequester(first) else Modifier)
        // The content lambda receives the button's selected flag and passes it on to
        // SeasonNameText.
        CatalogListButton(
            selected = seasonSelected,
            colors = colors,
            modifier = seasonChip,
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp),
            onClick = remember(model, season) { SeasonSelect(model, season) },
        ) { selected ->
            with(SeasonNameText(season)) { invoke(selected) }
        }
    }
}

/*
 * Draws one poster grid cell per index, taking the item from a list fixed at construction.
 */
package com.belrozo.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class PosterGridItem(
    private val items: List<CatalogItem>,
    private val state: TvState,
    private val colors: BelrozoColors,
    private val model: MainViewModel,
    private val posterHeight: androidx.compose.ui.unit.Dp,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val item = items[index]
        // The card is active only when the state's selected item has this item's id, so a null
        // selection leaves every card inactive; a click selects this item.
        PosterCard(
            item = item,
            active = state.selected?.id == item.id,
            colors = colors,
            onClick = { model.selectItem(item) },
            posterHeight = posterHeight,
        )
    }
}

/*
 * Renders the list row at an index as a full-width catalog button and passes the button's selected
 * flag on to the channel row content. The row is marked selected when the state's selected item
 * has the same id.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LiveChannelsItemContent(
    private val items: List<CatalogItem>,
    private val state: TvState,
    private val colors: BelrozoColors,
    private val onSelect: (CatalogItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // A null selection highlights no row, and every row whose id equals the selected id is
        // highlighted.
        val selected = state.selected?.id == item.id
        CatalogListButton(
            selected = selected,
            colors = colors,
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp),
            onClick = remember(onSelect, item) { LiveChannelSelectAction(onSelect, item) },
        ) { isSelected ->
            with(LiveChannelButtonContent(item)) { invoke(isSelected) }
        }
    }
}

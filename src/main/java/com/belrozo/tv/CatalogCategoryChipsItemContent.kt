/*
 * Draws one category as a chip-style selectable button that shows only its label. categoryChipRow
 * wraps the category in a one-element list and calls invoke with index 0. Size and spacing come
 * from the caller's modifier and padding rather than fixed values.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** One category chip of [CatalogCategoryChips]. */
@Composable
fun LazyItemScope.categoryChipRow(
    category: Category,
    state: TvState,
    colors: BelrozoColors,
    categoryChip: Modifier,
    padding: PaddingValues,
    onCategory: (String?) -> Unit,
) = CatalogCategoryChipsItemContent(listOf(category), state, colors, categoryChip, padding, onCategory).invoke(this, 0)

class CatalogCategoryChipsItemContent(
    private val items: List<Category>,
    private val state: TvState,
    private val colors: BelrozoColors,
    private val categoryChip: Modifier,
    private val padding: PaddingValues,
    private val onCategory: (String?) -> Unit,
) {

    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val category = items[i]
        // Uses the same rule as the category list: the chip is selected only under the ALL filter
        // when its id matches.
        val selected = state.libraryFilter == LibraryFilter.ALL && category.id == state.selectedCategoryId
        // The content ignores the selected flag, so the label looks the same either way.
        CatalogListButton(
            selected, colors, categoryChip,
            padding,
            { onCategory(category.id) },
        ) { _ ->
            Text(categoryLabel(category), fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}

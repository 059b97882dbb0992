/*
 * Draws one catalog category as a selectable list button showing its label and item count.
 * categoryRow wraps a single category in a one-element list and calls invoke with index 0. invoke
 * works out whether the category is selected from TvState and hands the click, with the category
 * id, to onCategory.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

/** One category row of [CatalogCategories]. */
@Composable
fun LazyItemScope.categoryRow(
    category: Category,
    state: TvState,
    colors: BelrozoColors,
    categoryPadding: Dp,
    onCategory: (String?) -> Unit,
) = CatalogCategoriesItemContent(listOf(category), state, colors, categoryPadding, onCategory).invoke(this, 0)

/**
 * Holds the inputs for building rows, and picks the row to draw by its index into items.
 */
class CatalogCategoriesItemContent(
    private val items: List<Category>,
    private val state: TvState,
    private val colors: BelrozoColors,
    private val categoryPadding: Dp,
    private val onCategory: (String?) -> Unit,
) {

    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws, so callers pass a valid position; categoryRow always
        // passes 0.
        val category = items[i]
        // A category shows as selected only while the library filter is ALL and its id equals the
        // selected id; under any other filter no category is highlighted.
        val selected = state.libraryFilter == LibraryFilter.ALL && category.id == state.selectedCategoryId
        // The label takes weight 1f, so it fills the leftover width and the count sits after it.
        CatalogListButton(
            selected, colors,
            Modifier.fillMaxWidth().padding(horizontal = 2.dp),
            PaddingValues(horizontal = 16.dp, vertical = categoryPadding),
            { onCategory(category.id) },
        ) { sel ->
            Text(
                categoryLabel(category), Modifier.weight(1f),
                fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp,
            )
            Spacer(Modifier.width(8.dp))
            // When selected, the count uses the current content color; otherwise it uses the
            // secondary color.
            Text(
                category.total.toString(),
                color = if (sel) LocalContentColor.current else colors.secondary,
                fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Monospace,
            )
        }
    }
}

package com.belrozo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Pane listing the category types and, for the chosen type, the categories that can be hidden.

@Composable
internal fun HiddenCategoriesPane(
    state: TvState,
    store: DeviceStore,
    colors: BelrozoColors,
    modifier: Modifier,
) {
    // These values must equal category.type strings, or the filter matches nothing.
    // rememberSaveable keeps the chosen tab across recreation.
    val typeState = rememberSaveable { mutableStateOf("live") }
    val selectedType by typeState
    // Null ids and duplicate ids are dropped here because each id becomes a LazyColumn key, and
    // Compose rejects duplicate keys. This filter is what keeps the later !! from throwing.
    val categories = state.catalog?.categories
        ?.filter { it.type == selectedType && it.id != null }
        ?.distinctBy { it.id }
        .orEmpty()
    val typeTabs = listOf("live" to R.string.live_tv, "movies" to R.string.movies, "series" to R.string.series)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.hidden_categories), color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.semantics { heading() })
        Text(stringResource(R.string.hidden_categories_hint), color = colors.secondary, fontSize = 14.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(typeTabs.size, key = { typeTabs[it].first }) { index ->
                HiddenTypeItemsContent(typeTabs, colors, typeState)(this, index)
            }
        }
        // The rows' toggle reads libraryScope with !!, so a null scope must fall into this branch,
        // even if categories exist.
        if (categories.isEmpty() || state.libraryScope == null) {
            Text(stringResource(R.string.hidden_categories_empty), color = colors.secondary, fontSize = 16.sp)
        } else {
            // Keying on the type rebuilds the list when the tab changes, so scroll position is not
            // carried over from another type's list.
            key(selectedType) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(2.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(categories.size, key = { categories[it].id!! }) { index ->
                        HiddenCategoryItemsContent(categories, state, colors, store, typeState)(this, index)
                    }
                }
            }
        }
    }
}

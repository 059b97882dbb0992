/*
 * Builds the catalog's category navigation for Compose on TV: a vertical side panel and a
 * horizontal chip row, a search field, and the button every entry is drawn with. Both lists show a
 * favorites entry and a recent entry, then one entry per category returned by visibleCategories.
 * Favorites and recent report through onSelectFilter, and categories through onSelectCategory.
 * Highlighting comes from TvState.libraryFilter, so neither list keeps its own selection state.
 * CatalogListButton owns colors, focus tracking and selected semantics, so the panel and the chips
 * differ only in sizing and padding.
 */
package com.belrozo.tv

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Border
import androidx.tv.material3.Text

/**
 * Fixed-width side panel with a back button and a content-type title, above a lazy list of filter
 * entries and category rows. With compact set, the width drops from 250dp to 180dp and the
 * paddings shrink.
 */
@Composable
fun CatalogCategories(
    state: TvState,
    colors: BelrozoColors,
    onSelectCategory: (String?) -> Unit,
    onBack: () -> Unit,
    onSelectFilter: (LibraryFilter) -> Unit = {},
    compact: Boolean = false
) {
    val pad = if (compact) 8.dp else 14.dp
    val categoryPadding = if (compact) 6.dp else 10.dp
    // A null content type is passed to visibleCategories as an empty string.
    val categories = visibleCategories(state, state.selectedContentType ?: "")
    Column(
        Modifier
            .width(if (compact) 180.dp else 250.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(if (compact) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BackButton(onBack)
            Spacer(Modifier.width(10.dp))
            // Only "movies" and "series" get their own title; every other value, null included,
            // shows the live TV title.
            Text(
                when (state.selectedContentType) {
                    "movies" -> stringResource(R.string.movies)
                    "series" -> stringResource(R.string.series)
                    else -> stringResource(R.string.live_tv)
                },
                color = colors.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() }
            )
        }
        LazyColumn {
            // The two filter entries appear only for the three known content types; any other type
            // lists categories alone.
            if (state.selectedContentType in setOf("live", "movies", "series")) {
                item(key = "library-favorites") {
                    CatalogListButton(
                        selected = state.libraryFilter == LibraryFilter.FAVORITES,
                        colors = colors,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 2.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = pad),
                        onClick = { onSelectFilter(LibraryFilter.FAVORITES) }
                    ) {
                        Text(stringResource(R.string.favorites), fontSize = 16.sp)
                    }
                }
                item(key = "library-recent") {
                    // Live content pairs with RECENT_VIEWED and the recently viewed label; movies
                    // and series pair with RECENT and the new content label. The selected check
                    // and the click both use the same filter value.
                    val filter = if (state.selectedContentType == "live") LibraryFilter.RECENT_VIEWED else LibraryFilter.RECENT
                    CatalogListButton(
                        selected = state.libraryFilter == filter,
                        colors = colors,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 2.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = pad),
                        onClick = { onSelectFilter(filter) }
                    ) {
                        Text(
                            stringResource(
                                if (state.selectedContentType == "live") R.string.recently_viewed else R.string.new_content
                            ),
                            fontSize = 16.sp
                        )
                    }
                }
            }
            // Categories are keyed by id, and the id-less entry falls back to a type-based key:
            // with type "movies" it is "all-movies", and with a null type the template yields
            // "all-null".
            items(categories, key = { it.id ?: "all-${state.selectedContentType}" }) { category ->
                categoryRow(category, state, colors, categoryPadding, onSelectCategory)
            }
        }
    }
}

/**
 * Picks a display label in three steps. A null id gives the all-movies string when type is
 * "movies" and the all-series string for every other type. A generated label joins languagePrefix
 * and the type name with a space; listOfNotNull drops a null prefix, so prefix "EN" with type
 * "series" gives "EN" plus the series string. Otherwise the name is used, falling back to the
 * other string when it is blank.
 */
@Composable
fun categoryLabel(category: Category): String = if (category.id == null) {
    stringResource(if (category.type == "movies") R.string.all_movies else R.string.all_series)
} else if (category.generatedLabel) {
    listOfNotNull(
        category.languagePrefix,
        stringResource(
            when (category.type) {
                "movies" -> R.string.movies
                "series" -> R.string.series
                else -> R.string.live_tv
            }
        )
    ).joinToString(" ")
} else category.name.ifBlank { stringResource(R.string.other) }

/**
 * Single horizontally scrolling row: the library filter chips followed by one chip per visible
 * category, each drawn with [CatalogListButton].
 */
@Composable
fun CatalogCategoryChips(
    state: TvState,
    colors: BelrozoColors,
    onSelectCategory: (String?) -> Unit,
    onSelectFilter: (LibraryFilter) -> Unit,
    modifier: Modifier = Modifier
) {
    // Same category source as the side panel, so the two layouts list the same categories.
    val categories = visibleCategories(state, state.selectedContentType ?: "")
    val recentFilter =
        if (state.selectedContentType == "live") LibraryFilter.RECENT_VIEWED else LibraryFilter.RECENT
    // The two filter chips use only this background, with no width cap; the cap below applies to
    // category chips.
    val chipBackground = Modifier.background(colors.surface, RoundedCornerShape(12.dp))
    // Category chips are capped at the screen width (minus margins, at least 120dp) and sized to
    // their widest content.
    val chipSizing = chipBackground
        .widthIn(max = (LocalConfiguration.current.screenWidthDp - 32).coerceAtLeast(120).dp)
        .width(IntrinsicSize.Max)
    val chipPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
    // Unlike the side panel, both filter chips are added here whatever the content type.
    LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item(key = "library-favorites") {
            CatalogListButton(
                selected = state.libraryFilter == LibraryFilter.FAVORITES,
                colors = colors,
                modifier = chipBackground,
                contentPadding = chipPadding,
                onClick = { onSelectFilter(LibraryFilter.FAVORITES) }
            ) {
                Text(stringResource(R.string.favorites), fontSize = 14.sp, maxLines = 1)
            }
        }
        item(key = "library-recent") {
            CatalogListButton(
                selected = state.libraryFilter == recentFilter,
                colors = colors,
                modifier = chipBackground,
                contentPadding = chipPadding,
                onClick = { onSelectFilter(recentFilter) }
            ) {
                Text(
                    stringResource(
                        if (state.selectedContentType == "live") R.string.recently_viewed else R.string.new_content
                    ),
                    fontSize = 14.sp,
                    maxLines = 1
                )
            }
        }
        items(categories, key = { it.id ?: "all-${state.selectedContentType}" }) { category ->
            categoryChipRow(category, state, colors, chipSizing, chipPadding, onSelectCategory)
        }
    }
}

/**
 * Single-line search field with a placeholder and a border that appears on focus. It takes focus
 * when first shown on a TV.
 */
@Composable
fun CatalogSearch(
    query: String,
    colors: BelrozoColors,
    onQueryChange: (String) -> Unit,
    placeholder: String = stringResource(R.string.search_channels),
    compact: Boolean = false
) {
    // Set by onFocusChanged and read by the border modifier, so the 2dp border has the text color
    // only while the field is focused.
    var focused by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // The field takes initial focus only on TV devices.
    val isTelevision =
        (LocalConfiguration.current.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // Keyed on Unit, so focus is requested once when the field enters composition, not on later
    // recompositions.
    LaunchedEffect(Unit) {
        if (isTelevision) focus.requestFocus()
    }
    val shape = RoundedCornerShape(12.dp)
    // The modifier order matters: the background and border are drawn before the padding, so the
    // inner padding sits inside the rounded outline.
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        singleLine = true,
        textStyle = TextStyle(color = colors.text, fontSize = 18.sp),
        cursorBrush = SolidColor(colors.text),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 44.dp else 52.dp)
            .focusRequester(focus)
            .onFocusChanged { focused = it.isFocused }
            .background(colors.elevated, shape)
            .border(2.dp, if (focused) colors.text else Color.Transparent, shape)
            .padding(horizontal = 18.dp, vertical = if (compact) 10.dp else 14.dp),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder shows while the query is blank, including a query of only
                // spaces. It is drawn in the same Box beneath the real text field.
                if (query.isBlank()) Text(placeholder, color = colors.secondary, fontSize = 18.sp, maxLines = 1)
                inner()
            }
        }
    )
}

/**
 * Shared list and chip button. Selected entries get the accent fill, focused entries get the
 * accent fill plus a 2dp text-colored border, and pressed entries invert to text on background.
 * The selected flag is also exposed through semantics.
 */
@Composable
fun CatalogListButton(
    selected: Boolean,
    colors: BelrozoColors,
    modifier: Modifier,
    contentPadding: PaddingValues,
    onClick: () -> Unit,
    label: @Composable RowScope.(Boolean) -> Unit
) {
    // Tracks focus so that the label can be told when it sits on a highlighted background.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // A focusedScale of 1f keeps focused entries at their size, so neighbours in a row or column
    // do not shift. Pressing shrinks the entry to 98%.
    BelrozoButton(
        onClick = onClick,
        scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.98f),
        shape = ButtonDefaults.shape(shape),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) colors.accent else Color.Transparent,
            contentColor = if (selected) colors.onAccent else colors.text,
            focusedContainerColor = colors.accent,
            focusedContentColor = colors.onAccent,
            pressedContainerColor = colors.text,
            pressedContentColor = colors.background
        ),
        border = ButtonDefaults.border(focusedBorder = Border(BorderStroke(2.dp, colors.text))),
        contentPadding = contentPadding,
        modifier = modifier
            .heightIn(min = 42.dp)
            .onFocusChanged { focused = it.isFocused }
            .semantics { this.selected = selected }
    ) { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { label(selected || focused || LocalContentColor.current != colors.text) } }
}

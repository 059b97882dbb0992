/*
 * Renders the on-demand catalog of movies or series from a TvState snapshot and forwards user
 * actions to MainViewModel. OnDemandScreen picks either a portrait-compact column layout or a
 * side-by-side layout from the available size, and both end in PosterGrid, which lays out
 * PosterCard entries and a load-more cell. When state.selected is a series, SeriesDialog overlays
 * its details, a resume action, the seasons and the episodes of state.selectedSeason until
 * dismissal clears the selection. CatalogArtwork loads poster images and shows a text placeholder
 * while a URL is missing, loading or failed.
 */
package com.belrozo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import coil3.compose.AsyncImage

@Composable
internal fun OnDemandScreen(state: TvState, model: MainViewModel) {
    val colors = belrozoColors()
    // Computed once here because both layouts pass it to CatalogSearch; any content type other
    // than "series" gets the movies wording.
    val searchPlaceholder = stringResource(
        if (state.selectedContentType == "series") R.string.search_series else R.string.search_movies,
    )
    // BoxWithConstraints supplies maxWidth and maxHeight for the layout checks, and it also hosts
    // the series dialog so the dialog appears over either layout.
    BoxWithConstraints(Modifier.fillMaxSize().background(colors.background)) {
        val portraitCompact = isPortraitCompact(maxWidth, maxHeight)
        val landscapeCompact = isLandscapeCompact(maxWidth, maxHeight)
        // The portrait check is tested first, so landscapeCompact only affects the side-by-side
        // branch.
        if (portraitCompact) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BackButton(onBack = model::showContentMenu)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        stringResource(
                            if (state.selectedContentType == "series") R.string.series else R.string.movies,
                        ),
                        color = colors.text,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.semantics { heading() },
                    )
                }
                Spacer(Modifier.height(12.dp))
                CatalogCategoryChips(
                    state = state,
                    colors = colors,
                    onSelectCategory = model::selectCategory,
                    onSelectFilter = model::selectLibraryFilter,
                )
                Spacer(Modifier.height(12.dp))
                CatalogSearch(
                    query = state.query,
                    placeholder = searchPlaceholder,
                    colors = colors,
                    onQueryChange = model::search,
                )
                Spacer(Modifier.height(12.dp))
                // weight(1f) lets the grid take whatever height is left below the header, chips
                // and search field.
                PosterGrid(
                    state = state,
                    model = model,
                    colors = colors,
                    minCellWidth = 110.dp,
                    modifier = Modifier.weight(1f),
                )
            }
        } else {
            // Landscape-compact screens halve the outer padding from 24dp to 12dp to leave more
            // room for posters.
            Row(Modifier.fillMaxSize().padding(if (landscapeCompact) 12.dp else 24.dp), verticalAlignment = Alignment.Top) {
                CatalogCategories(
                    state = state,
                    colors = colors,
                    onSelectCategory = model::selectCategory,
                    onBack = model::showContentMenu,
                    onSelectFilter = model::selectLibraryFilter,
                    compact = landscapeCompact,
                )
                Spacer(Modifier.width(if (landscapeCompact) 10.dp else 14.dp))
                Column(Modifier.weight(1f)) {
                    CatalogSearch(
                        query = state.query,
                        placeholder = searchPlaceholder,
                        colors = colors,
                        compact = landscapeCompact,
                        onQueryChange = model::search,
                    )
                    Spacer(Modifier.height(if (landscapeCompact) 8.dp else 16.dp))
                    // Passing fixedColumns = 4 makes PosterGrid ignore minCellWidth here, so these
                    // widths only matter in the portrait branch.
                    PosterGrid(
                        state = state,
                        model = model,
                        colors = colors,
                        minCellWidth = if (landscapeCompact) 105.dp else 150.dp,
                        fixedColumns = 4,
                        posterHeight = if (landscapeCompact) 130.dp else 210.dp,
                        modifier = Modifier,
                    )
                }
            }
        }
        // Only series selections open the dialog here; a selected item of any other type draws
        // nothing extra on this screen.
        if (state.selected?.type == "series") {
            SeriesDialog(state, model, colors)
        }
    }
}

@Composable
private fun PosterGrid(
    state: TvState,
    model: MainViewModel,
    colors: BelrozoColors,
    minCellWidth: Dp,
    modifier: Modifier,
    posterHeight: Dp = 210.dp,
    fixedColumns: Int? = null,
) {
    Column(modifier = modifier) {
        // The empty message waits until neither the item page nor the section is loading. With the
        // favorites filter and a blank query it reads no_favorites; with a query such as "abc"
        // under any filter it reads no_matching_titles.
        if (state.items.isEmpty() && !state.itemsLoading && !state.sectionLoading) {
            val message = if (state.libraryFilter == LibraryFilter.FAVORITES && state.query.isBlank()) {
                R.string.no_favorites
            } else {
                R.string.no_matching_titles
            }
            Text(stringResource(message), color = colors.secondary, fontSize = 15.sp)
        }
        // A new grid (and scroll position) for every catalog selection or query.
        key(state.selectedContentType, state.selectedCategoryId, state.libraryFilter, state.query) {
            // A fixed count wins over Adaptive. For example, a 328dp wide portrait grid fits 2
            // adaptive columns of at least 110dp, because 3 columns with two 14dp gaps would need
            // 358dp.
            LazyVerticalGrid(
                columns = fixedColumns?.let { GridCells.Fixed(it) } ?: GridCells.Adaptive(minCellWidth),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Item ids act as lazy keys, so they must be unique within state.items.
                items(state.items, key = { it.id }) { item ->
                    PosterCard(
                        item = item,
                        active = state.selected?.id == item.id,
                        colors = colors,
                        posterHeight = posterHeight,
                        onClick = { model.selectItem(item) },
                    )
                }
                // The extra cell stays while more pages exist or a load is running; while loading
                // it shows the loading label and ignores clicks, so loadMore is not requested
                // twice.
                if (state.hasMoreItems || state.itemsLoading || state.sectionLoading) {
                    item {
                        val loading = state.itemsLoading || state.sectionLoading
                        BelrozoAction(
                            if (loading) stringResource(R.string.loading) else stringResource(R.string.load_more),
                            colors,
                            Modifier.fillMaxWidth(),
                            primary = false,
                        ) { if (!loading) model.loadMore() }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PosterCard(
    item: CatalogItem,
    active: Boolean,
    colors: BelrozoColors,
    onClick: () -> Unit,
    posterHeight: Dp = 210.dp,
) {
    // Only heights below the 210dp default count as compact. The 130dp landscape-compact posters
    // get tighter title padding and a smaller minimum title height, while the 210dp default and
    // landscape sizes do not.
    val compact = posterHeight < 210.dp
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // focusedScale 1f keeps a focused card at its size, so focus is shown only by the accent
        // colors and the 2dp border.
        BelrozoButton(
            modifier = Modifier.fillMaxWidth().semantics { this.selected = active },
            onClick = onClick,
            scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.98f),
            shape = ButtonDefaults.shape(shape = RoundedCornerShape(14.dp)),
            colors = ButtonDefaults.colors(
                containerColor = if (active) colors.accent else colors.surface,
                contentColor = if (active) colors.onAccent else colors.text,
                focusedContainerColor = colors.accent,
                focusedContentColor = colors.onAccent,
                pressedContainerColor = colors.text,
                pressedContentColor = colors.background,
            ),
            border = ButtonDefaults.border(focusedBorder = Border(BorderStroke(2.dp, colors.text))),
            contentPadding = PaddingValues(4.dp),
        ) {
            Column(Modifier.fillMaxWidth()) {
                Box {
                    CatalogArtwork(
                        item.artworkUrl,
                        colors,
                        Modifier.fillMaxWidth().height(posterHeight).clip(RoundedCornerShape(10.dp))
                            .background(colors.elevated),
                    )
                    // This requires the application object to be BelrozoApplication, or the cast
                    // throws.
                    val ratings = (LocalContext.current.applicationContext as BelrozoApplication).tmdbRatings
                    // score starts as null, and the badge stays hidden until a non-null value is
                    // produced. Keying on item.id restarts scorePoster when this card slot shows a
                    // different item.
                    val score by produceState<String?>(null, item.id) { scorePoster(ratings, item) }
                    score?.let {
                        Text(
                            "★ $it",
                            modifier = Modifier.align(Alignment.TopStart).padding(6.dp)
                                .background(colors.background.copy(alpha = 0.8f), RoundedCornerShape(6.dp))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            color = colors.text,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // A blank name falls back to the unnamed label, and the minimum height keeps short
                // titles from making their card shorter than the others.
                Text(
                    item.name.ifBlank { stringResource(R.string.unnamed) },
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(if (compact) 6.dp else 8.dp).heightIn(min = if (compact) 36.dp else 48.dp),
                )
            }
        }
    }
}

@Composable
private fun SeriesDialog(
    state: TvState,
    model: MainViewModel,
    colors: BelrozoColors,
) {
    // Returns without drawing anything if the selection was cleared. The caller already limits
    // this to series items.
    val selected = state.selected ?: return
    val details = state.seriesDetails
    val context = LocalContext.current
    // Reads playback history through the same BelrozoApplication cast as PosterCard.
    val history = (context.applicationContext as BelrozoApplication).playbackHistory
    // remember keeps one requester across recompositions, so the effect below and the resume
    // action refer to the same instance.
    val focus = remember { FocusRequester() }
    // Move focus to the resume action once the episode details are loaded.
    LaunchedEffect(details != null) {
        // The effect runs only when details switch between null and loaded, not on every change.
        // requestFocus does nothing (it logs a warning) while no node carries the requester yet,
        // as when there is neither a resume episode nor a season.
        if (details != null) runCatching { focus.requestFocus() }
    }
    // Dismissing calls clearSelection, which is expected to null state.selected and so remove the
    // dialog through the caller's check. usePlatformDefaultWidth = false lets the size modifiers
    // below apply instead of the platform dialog width.
    Dialog(onDismissRequest = model::clearSelection, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // widthIn runs first, so the 92% applies to a maximum already capped at 820dp. A wide
        // screen gives about 754dp, and a 600dp screen gives 552dp.
        LazyColumn(
            modifier = Modifier.widthIn(max = 820.dp).fillMaxWidth(0.92f).fillMaxHeight(0.9f)
                .clip(RoundedCornerShape(22.dp))
                .background(colors.surface),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(24.dp),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
                    CatalogArtwork(selected.artworkUrl, colors, Modifier.width(130.dp).height(190.dp).clip(RoundedCornerShape(12.dp)).background(colors.elevated))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            selected.name.ifBlank { stringResource(R.string.unnamed) },
                            color = colors.text,
                            fontSize = 26.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 30.sp,
                            modifier = Modifier.semantics { heading() },
                        )
                        // A rating of 7.5 with the genre Drama yields "★ 7.5  ·  Drama". When both
                        // are null the string is empty and the line is skipped.
                        val meta = listOfNotNull(selected.rating?.let { "★ $it" }, selected.genre).joinToString("  ·  ")
                        if (meta.isNotBlank()) Text(meta, color = colors.text, fontSize = 14.sp)
                        // Only a null description falls back to the placeholder; an empty string
                        // renders as empty text.
                        Text(
                            selected.description ?: stringResource(R.string.no_description),
                            color = colors.secondary,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            maxLines = 6,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            // Until seriesDetails arrives, only the header and a loading line are shown, with no
            // resume action, seasons or episodes.
            if (details == null) {
                item { Text(stringResource(R.string.episodes_loading), color = colors.secondary, fontSize = 14.sp) }
            } else {
                // A null result means no resume row, and the focus requester then has to be
                // attached by a season entry if focus is to move at all.
                val resume = history.latestEpisode(details, state.libraryScope)
                resume?.let { episode ->
                    item {
                        // The resume label uses the episode title, or the numbered episode label
                        // when the title is blank. The focusRequester is what the LaunchedEffect
                        // above targets.
                        BelrozoAction(
                            stringResource(R.string.resume_episode, episode.title.ifBlank { stringResource(R.string.episode, episode.number) }),
                            colors,
                            Modifier.fillMaxWidth().focusRequester(focus),
                            primary = true,
                        ) { model.playEpisode(episode) }
                    }
                }
                item {
                    // One modifier instance is shared by every season entry in the row.
                    val seasonModifier = Modifier.background(colors.elevated, RoundedCornerShape(12.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keys are built from season numbers, so numbers must be unique within
                        // details.seasons because lazy lists reject duplicate keys. Each entry is
                        // drawn by invoking a SeasonItemContent built from the seasons, the
                        // current state, the resume episode, the focus requester and the model
                        // with its index.
                        itemsIndexed(details.seasons, key = { _, season -> "season-${season.number}" }) { index, _ ->
                            with(SeasonItemContent(details.seasons, state, colors, seasonModifier, resume, focus, model)) { invoke(index) }
                        }
                    }
                }
                // No selected season, or a season number missing from details.episodes, yields an
                // empty list and therefore no episode rows.
                val episodes = state.selectedSeason?.let { details.episodes[it] }.orEmpty()
                // The "episode-" prefix and the episode id form the key, so episode ids must be
                // unique within the season.
                items(episodes.size, key = { "episode-${episodes[it].id}" }) { index ->
                    val episode = episodes[index]
                    BelrozoAction(
                        episode.title.ifBlank { stringResource(R.string.episode, episode.number) },
                        colors,
                        Modifier.fillMaxWidth(),
                        primary = false,
                    ) { model.playEpisode(episode) }
                }
            }
        }
    }
}

@Composable
private fun CatalogArtwork(url: String?, colors: BelrozoColors, modifier: Modifier) {
    // remember(url) resets both flags whenever the URL changes. Loading starts true only when
    // there is a URL to fetch.
    var loading by remember(url) { mutableStateOf(!url.isNullOrBlank()) }
    var failed by remember(url) { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                onLoading = { loading = true; failed = false },
                onSuccess = { loading = false; failed = false },
                onError = { loading = false; failed = true },
            )
        }
        // The text sits over the image area whenever there is nothing to show. A missing URL takes
        // precedence and reads no_image, then failed reads image_unavailable, and otherwise the
        // image is still loading and the text reads image_loading.
        if (url.isNullOrBlank() || loading || failed) {
            val message = when {
                url.isNullOrBlank() -> stringResource(R.string.no_image)
                failed -> stringResource(R.string.image_unavailable)
                else -> stringResource(R.string.image_loading)
            }
            Text(message, color = colors.secondary, fontSize = 12.sp, lineHeight = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp))
        }
    }
}

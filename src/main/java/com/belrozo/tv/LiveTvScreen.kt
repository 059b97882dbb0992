/*
 * Renders the live TV screen: a channel catalog with categories, search and a paged channel list,
 * next to a preview panel with a favorite toggle and a programme guide. LivePlaybackScreen wraps
 * LiveScreen and draws one VideoPlayer on top of it, either filling the screen or sized to the
 * preview's 16:9 box. LivePreview reports that box's root bounds through onPreviewBounds, and
 * LivePlaybackScreen converts them to its own coordinates and positions the player there. All user
 * actions go to MainViewModel methods, and every value shown is read from TvState.
 */
package com.belrozo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToInt

@Composable
internal fun LivePlaybackScreen(
    state: TvState,
    model: MainViewModel,
) {
    // Null until the preview box has been laid out and reported, so in windowed mode the player
    // first appears after that layout pass. In fullscreen LiveScreen is not composed, so this
    // keeps the last reported value.
    var previewRect by remember { mutableStateOf<Rect?>(null) }
    // Root position of the outer Box, used to turn the preview's root bounds into offsets local to
    // this Box. For example, a preview at root (300, 120) inside a Box at root (0, 40) gives a
    // player offset of (300, 80).
    var rootOffset by remember { mutableStateOf(Offset.Zero) }
    // Drives the white border on the clickable overlay drawn over the windowed player, so focus on
    // it is visible on a TV remote.
    var expandLabelFocused by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onGloballyPositioned { rootOffset = it.positionInRoot() },
        contentAlignment = Alignment.TopStart,
    ) {
        // In fullscreen the catalog is not composed at all, so the preview does not report bounds
        // and the player fills the Box instead.
        if (!state.fullScreen) {
            LiveScreen(
                state = state,
                model = model,
                onPreviewBounds = { previewRect = it.translate(-rootOffset) },
            )
        }
        // A player is only created for a selected item of type "live" that has a non-null
        // streamUrl.
        val liveUrl = state.selected
            ?.takeIf { it.type == "live" }
            ?.streamUrl
        val rect = previewRect
        // Windowed mode also needs measured bounds, so nothing is drawn until previewRect is set.
        if (liveUrl != null && (state.fullScreen || rect != null)) {
            val modifier = if (state.fullScreen) {
                Modifier.fillMaxSize()
            } else {
                // rect is non-null here because the enclosing condition requires it whenever
                // fullScreen is false.
                val bounds = requireNotNull(rect)
                // offset takes pixels directly, while size needs dp, so the pixel width and height
                // are converted with the current density. For example, 640px at density 2 becomes
                // 320.dp.
                with(density) {
                    Modifier
                        .offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }
                        .size(
                            width = (bounds.right - bounds.left).toDp(),
                            height = (bounds.bottom - bounds.top).toDp(),
                        )
                        .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                }
            }
            // One call site serves both modes, so switching fullScreen changes only this player's
            // modifier and controlsEnabled flag. The player is layered over the preview area rather
            // than placed inside LivePreview.
            VideoPlayer(
                url = liveUrl,
                onError = model::playbackError,
                modifier = modifier,
                onExit = model::leaveFullScreen,
                controlsEnabled = state.fullScreen,
            )
            // The overlay reuses the player's modifier, so it covers exactly the player's area.
            // Because it is drawn after the player, it sits on top and takes focus and clicks in
            // windowed mode.
            if (!state.fullScreen) {
                val expandLabel = stringResource(R.string.open_fullscreen)
                // onFocusChanged sits before clickable, so it observes the focus of the clickable
                // target. A click passes the current selection to selectItem again, and the
                // open_fullscreen string is used as both its description and its click label.
                Box(
                    modifier = modifier
                        .border(
                            width = 2.dp,
                            color = if (expandLabelFocused) Color.White else Color.Transparent,
                            shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp),
                        )
                        .onFocusChanged { expandLabelFocused = it.isFocused }
                        .semantics(mergeDescendants = false) { contentDescription = expandLabel }
                        .clickable(
                            onClickLabel = expandLabel,
                            role = Role.Button,
                            onClick = { state.selected?.let(model::selectItem) },
                        ),
                )
            }
        }
    }
}

@Composable
private fun LiveScreen(state: TvState, model: MainViewModel, onPreviewBounds: (Rect) -> Unit) {
    // The palette is read once here and passed down to every child, so the children do not look it
    // up themselves.
    val colors = belrozoColors()
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        // Both checks use the constraint's maximum size, so the layout follows the space this
        // screen is given rather than the device.
        val portraitCompact = isPortraitCompact(maxWidth, maxHeight)
        val landscapeCompact = isLandscapeCompact(maxWidth, maxHeight)
        // The compact portrait layout stacks a header, the preview, category chips, search, and
        // then the channel list.
        if (portraitCompact) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The back button in this layout calls showContentMenu. The wide layout
                    // instead passes the same action to CatalogCategories.
                    BackButton(onBack = { model.showContentMenu() })
                    Spacer(Modifier.width(12.dp))
                    Text(
                        stringResource(R.string.live_tv),
                        modifier = Modifier.semantics { heading() },
                        color = colors.text,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // With stacked = true, the info panel wraps its content and shows only one guide
                // entry instead of a scrolling list.
                LivePreview(
                    state = state,
                    colors = colors,
                    onPreviewBounds = onPreviewBounds,
                    onFavorite = model::toggleFavorite,
                    stacked = true,
                    modifier = Modifier.clip(RoundedCornerShape(18.dp)),
                )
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
                    colors = colors,
                    onQueryChange = model::search,
                )
                Spacer(Modifier.height(8.dp))
                // The weight gives the channel list the remaining height. Its LazyColumn needs a
                // bounded height, which this weighted Box provides.
                Box(Modifier.weight(1f)) {
                    LiveChannels(
                        state = state,
                        colors = colors,
                        onSelect = model::selectItem,
                        onLoadMore = model::loadMore,
                    )
                }
            }
            // Returning here keeps the wide row layout below from also being composed.
            return@BoxWithConstraints
        }
        // The wide layout places the categories sidebar, then the search-and-list column (weight
        // .9), then the preview (weight 1.25). Padding and gaps shrink when landscapeCompact is
        // true.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (landscapeCompact) 12.dp else 24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            CatalogCategories(
                state = state,
                colors = colors,
                onSelectCategory = model::selectCategory,
                onBack = model::showContentMenu,
                onSelectFilter = model::selectLibraryFilter,
                compact = landscapeCompact,
            )
            Spacer(Modifier.width(if (landscapeCompact) 10.dp else 14.dp))
            Column(Modifier.weight(.9f)) {
                CatalogSearch(state.query, colors, model::search, compact = landscapeCompact)
                Spacer(Modifier.height(if (landscapeCompact) 6.dp else 10.dp))
                LiveChannels(state, colors, model::selectItem, model::loadMore)
            }
            Spacer(Modifier.width(if (landscapeCompact) 10.dp else 18.dp))
            LivePreview(
                state = state,
                colors = colors,
                onPreviewBounds = onPreviewBounds,
                onFavorite = model::toggleFavorite,
                modifier = Modifier
                    .weight(1.25f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(18.dp)),
            )
        }
    }
}

@Composable
private fun LiveChannels(
    state: TvState,
    colors: BelrozoColors,
    onSelect: (CatalogItem) -> Unit,
    onLoadMore: () -> Unit,
) {
    // The list position is remembered across recompositions so the effect below can check which
    // rows are visible.
    val listState = rememberLazyListState()
    // Scroll the selected channel into view when it isn't visible.
    LaunchedEffect(state.selected?.id) {
        // The effect is keyed on the selected id, so it reruns when the selection changes, not
        // when more items are loaded. indexOfFirst returns -1 if the selected channel is not in
        // the loaded items, and then nothing scrolls.
        val selectedIndex = state.items.indexOfFirst { it.id == state.selected?.id }
        // Scrolling only when the row is off screen keeps the list still when the user picks a
        // visible row. scrollToItem places the chosen row at the top.
        if (selectedIndex >= 0 && listState.layoutInfo.visibleItemsInfo.none { it.index == selectedIndex }) {
            listState.scrollToItem(selectedIndex)
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxHeight(),
        state = listState,
    ) {
        // The empty message waits until both loading flags are false, so a list that is still
        // loading shows the footer instead of "no results".
        if (state.items.isEmpty() && !state.itemsLoading && !state.sectionLoading) {
            item {
                Text(
                    stringResource(
                        when {
                            // A non-blank query takes precedence over the library filter. For
                            // example, a blank query with the FAVORITES filter shows
                            // no_favorite_channels, while any query shows no_matching_titles.
                            state.query.isNotBlank() -> R.string.no_matching_titles
                            state.libraryFilter == LibraryFilter.FAVORITES -> R.string.no_favorite_channels
                            state.libraryFilter == LibraryFilter.RECENT_VIEWED -> R.string.no_recent_channels
                            else -> R.string.no_matching_titles
                        },
                    ),
                    modifier = Modifier.padding(8.dp),
                    color = colors.secondary,
                    fontSize = 15.sp,
                )
            }
        }
        // Rows are keyed by id so their state follows the channel when pages are appended.
        // LazyColumn throws if two items share an id.
        items(state.items.size, key = { state.items[it].id }) { index ->
            with(LiveChannelsItemContent(state.items, state, colors, onSelect)) { invoke(index) }
        }
        // The footer stays visible while more pages exist or while loading. Clicks are ignored
        // during loading, so loadMore is not called again before the current load finishes.
        if (state.hasMoreItems || state.itemsLoading || state.sectionLoading) {
            item {
                val loading = state.itemsLoading || state.sectionLoading
                BelrozoAction(
                    text = stringResource(if (loading) R.string.loading else R.string.load_more),
                    modifier = Modifier.fillMaxWidth(),
                    colors = colors,
                    primary = false,
                    onClick = { if (!loading) onLoadMore() },
                )
            }
        }
    }
}

@Composable
private fun LivePreview(
    state: TvState,
    colors: BelrozoColors,
    modifier: Modifier,
    onPreviewBounds: (Rect) -> Unit,
    onFavorite: (CatalogItem) -> Unit,
    stacked: Boolean = false,
) {
    // A selection that is not of type "live" yields null here, which leaves the info panel empty
    // and shows the placeholder text.
    val channel = state.selected?.takeIf { it.type == "live" }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
    ) {
        // This 16:9 box is the area the player is overlaid on, and its root bounds are reported
        // every time it is positioned. For example, a width of 960px gives a height of 540px.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(Color.Black)
                .onGloballyPositioned { onPreviewBounds(it.boundsInRoot()) },
            contentAlignment = Alignment.Center,
        ) {
            // The placeholder appears only when there is no stream. Otherwise the box stays black
            // beneath the overlaid player.
            if (channel?.streamUrl == null) {
                Text(
                    stringResource(R.string.choose_preview),
                    color = Color(0xFFB4B6C0),
                    fontSize = 15.sp,
                )
            }
        }
        // In the side layout the info panel takes the rest of the column's height. When stacked,
        // it only wraps its content.
        Column(
            (if (stacked) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().weight(1f))
                .background(colors.surface)
                .padding(if (stacked) 12.dp else 18.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            if (channel != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = channel.name.ifBlank { stringResource(R.string.unnamed) },
                        modifier = Modifier.weight(1f),
                        color = colors.text,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Favorite membership is checked by libraryKey, not by id.
                    val favorite = channel.libraryKey in state.favoriteKeys
                    // The spoken label combines the action with the channel name, for example "Add
                    // favorite: News".
                    val favoriteLabel = "${stringResource(if (favorite) R.string.remove_favorite else R.string.add_favorite)}: ${channel.name}"
                    CatalogListButton(
                        selected = favorite,
                        colors = colors,
                        modifier = Modifier
                            .size(48.dp)
                            .semantics { contentDescription = favoriteLabel },
                        contentPadding = PaddingValues(10.dp),
                        onClick = { onFavorite(channel) },
                    ) {
                        Text(if (favorite) "★" else "☆", fontSize = 22.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
                val epg = state.epg
                // A null guide means it is still loading, and an empty guide means none is
                // available. Only a non-empty guide reaches the last two branches, which makes the
                // call to first() below valid.
                when {
                    epg == null -> Text(
                        stringResource(R.string.guide_loading),
                        color = colors.secondary,
                        fontSize = 14.sp,
                    )
                    epg.isEmpty() -> Text(
                        stringResource(R.string.guide_unavailable),
                        color = colors.secondary,
                        fontSize = 14.sp,
                    )
                    stacked -> {
                        val nowSec = System.currentTimeMillis() / 1000
                        // This picks the first entry in list order that has not ended yet, falling
                        // back to the first entry. For example, with entries ending at 100 and 200
                        // and a current time of 150, the second entry is shown. If every entry has
                        // ended, the first is shown.
                        val current = epg.firstOrNull { it.end > nowSec } ?: epg.first()
                        LiveEpgRow(current, colors)
                    }
                    else -> LazyColumn(Modifier.weight(1f)) {
                        items(epg) { entry -> LiveEpgRow(entry, colors) }
                    }
                }
                // The fullscreen hint is shown only in the side layout, to save space in the
                // stacked one.
                if (!stacked) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        stringResource(R.string.fullscreen_hint),
                        color = colors.secondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}

@Composable
internal fun LiveEpgRow(entry: EpgEntry, colors: BelrozoColors) {
    val locale = appLocale()
    // The formatter is rebuilt only when the locale changes. SimpleDateFormat formats in the JVM's
    // default time zone.
    val formatter = remember(locale) {
        SimpleDateFormat("HH:mm", locale)
    }
    // Guide times are epoch seconds. start is inclusive and end is exclusive, so an entry from
    // 1000 to 1600 is no longer current at 1600.
    val nowSec = System.currentTimeMillis() / 1000
    val isNow = entry.start <= nowSec && nowSec < entry.end
    Column(
        Modifier
            .fillMaxWidth()
            .background(if (isNow) colors.elevated else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Seconds are multiplied by 1000 to get the milliseconds that Date expects. The fixed
            // 128dp time column keeps titles aligned, and the description is indented by the same
            // 128dp.
            Text(
                "${formatter.format(Date(entry.start * 1000))} – ${formatter.format(Date(entry.end * 1000))}",
                modifier = Modifier.width(128.dp),
                color = if (isNow) colors.text else colors.secondary,
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                entry.title.ifBlank { stringResource(R.string.unknown_programme) },
                color = colors.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Only the programme airing now shows its description, limited to two lines.
        if (isNow) {
            entry.description?.let {
                Text(
                    it,
                    modifier = Modifier.padding(start = 128.dp, top = 2.dp),
                    color = colors.secondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

package com.belrozo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Lays out the settings screen: in compact portrait the page strip sits above the
// detail pane, otherwise a page list sits beside it.
@Composable
fun BoxWithConstraintsScope.settingsScreenContent(
    state: TvState,
    application: BelrozoApplication,
    colors: BelrozoColors,
    onAction: () -> Unit,
    onSelect: (String) -> Unit,
    selectedPage: MutableState<String>,
    weatherState: WeatherState,
    selectedKey: String,
    onBack: () -> Unit,
    focusRequester: FocusRequester,
) {
    val portraitCompact = isPortraitCompact(maxWidth, maxHeight)
    val landscapeCompact = isLandscapeCompact(maxWidth, maxHeight)
    // first throws NoSuchElementException when no page has the given key, so only keys taken from
    // settingsPages may be passed in.
    val settingsPageIndex = { key: String -> settingsPages.first { it.first == key }.second }
    // The detail pane is shared by both layouts; only its modifier differs.
    val detailPane: @Composable (Modifier) -> Unit = { modifier ->
        settingsScreenDetail(
            modifier = modifier,
            state = state,
            application = application,
            colors = colors,
            onAction = onAction,
            onSelect = onSelect,
            landscapeCompact = landscapeCompact,
            selectedPage = selectedPage,
            settingsPageIndex = settingsPageIndex,
            weatherState = weatherState,
        )
    }
    // Portrait compact is checked first. landscapeCompact only changes sizes inside the
    // side-by-side layout and the detail pane.
    if (portraitCompact) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BackButton(onBack)
                Spacer(Modifier.width(12.dp))
                Text(
                    stringResource(R.string.settings),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 22.sp,
                    color = colors.text,
                    modifier = Modifier.semantics { heading() },
                )
            }
            Spacer(Modifier.height(12.dp))
            // This background is built once and shared by every strip item. Side-list items get no
            // background of their own because the surrounding column already paints the surface.
            val itemBackground = Modifier.background(colors.surface, RoundedCornerShape(12.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the selected page receives the requester, so a focus request lands on that
                // item. If selectedKey matches no page, no item carries it.
                items(settingsPages, key = { it.first }) { page ->
                    settingsPageItem(
                        colors = colors,
                        item = page,
                        modifier = itemBackground,
                        selectedKey = selectedKey,
                        focusRequester = if (page.first == selectedKey) focusRequester else null,
                        selectedPage = selectedPage,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // weight(1f) gives the pane only the height left below the header, the strip and the
            // spacers, so the strip never gets pushed off screen.
            detailPane(Modifier.fillMaxWidth().weight(1f))
        }
    } else {
        Row(Modifier.fillMaxSize().padding(if (landscapeCompact) 12.dp else 24.dp)) {
            Column(
                modifier = Modifier
                    .width(if (landscapeCompact) 180.dp else 250.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.surface),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(if (landscapeCompact) 8.dp else 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BackButton(onBack)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        stringResource(R.string.settings),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 22.sp,
                        color = colors.text,
                        modifier = Modifier.weight(1f).semantics { heading() },
                    )
                }
                LazyColumn {
                    // Keys must be unique within the list, since a duplicate key makes the lazy
                    // list throw. Keying by page key keeps each item's state with its page when
                    // the list changes.
                    items(settingsPages, key = { it.first }) { page ->
                        settingsPageItem(
                            colors = colors,
                            item = page,
                            selectedKey = selectedKey,
                            focusRequester = if (page.first == selectedKey) focusRequester else null,
                            selectedPage = selectedPage,
                            compact = landscapeCompact,
                        )
                    }
                }
            }
            Spacer(Modifier.width(if (landscapeCompact) 10.dp else 14.dp))
            // The detail pane takes the width left over. For a 960dp-wide compact landscape screen
            // that is 960 − 2×12 − 180 − 10 = 746dp. At 1280dp non-compact it is 1280 − 2×24 − 250
            // − 14 = 968dp.
            detailPane(Modifier.weight(1f).fillMaxHeight())
        }
    }
}

// One page entry: a chip of the compact strip when given a modifier, otherwise a row of the side list.
@Composable
private fun LazyItemScope.settingsPageItem(
    colors: BelrozoColors,
    item: Pair<String, Int>,
    modifier: Modifier? = null,
    selectedKey: String,
    focusRequester: FocusRequester?,
    selectedPage: MutableState<String>,
    compact: Boolean = false,
) {
    // Only the selected page's item attaches the requester, so the stand-in for the others is never used.
    val first = focusRequester ?: FocusRequester()
    if (modifier != null) SettingsScreenChip(listOf(item), colors, modifier, selectedKey, first, selectedPage)(this, 0)
    else SettingsScreenItem(listOf(item), colors, selectedKey, first, compact, selectedPage)(this, 0)
}

// The settings screen's body; the names are those SettingsScreen calls it with.
@Composable
internal fun BoxWithConstraintsScope.SettingsContent(
    state: TvState,
    app: BelrozoApplication,
    colors: BelrozoColors,
    onRefreshPlaylists: () -> Unit,
    onSelectPlaylist: (String) -> Unit,
    page: MutableState<String>,
    weather: WeatherState,
    initialPage: String,
    onBack: () -> Unit,
    contentFocus: FocusRequester,
) = settingsScreenContent(state, app, colors, onRefreshPlaylists, onSelectPlaylist, page, weather, initialPage, onBack, contentFocus)

package com.belrozo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Draws the content of the selected settings section: the hidden categories, the playlists,
// or a scrollable column with a heading and the pane of that section (weather by default).
@Composable
private fun SettingsPane(
    state: TvState,
    application: BelrozoApplication,
    colors: BelrozoColors,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
    compact: Boolean,
    section: MutableState<String>,
    labelRes: (String) -> Int,
    weatherState: WeatherState,
    modifier: Modifier,
) {
    // The hidden-categories and playlists panes are drawn as they are, without the shared
    // scrolling column and heading, and return before any scroll state is remembered.
    if (section.value == "hidden") {
        HiddenCategoriesPane(state, application.store, colors, modifier)
        return
    }
    if (section.value == "playlists") {
        PlaylistsPane(state, colors, modifier, onBack, onSelect)
        return
    }
    // Sections drawn in the column share this scroll state, so the scroll offset carries over when
    // switching between them.
    val scrollState = rememberScrollState()
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .verticalScroll(scrollState)
            .padding(if (compact) 14.dp else 22.dp),
    ) {
        // Every section reaching here, including unknown ones, is passed to labelRes, so it must
        // return a valid string resource for any value.
        Text(stringResource(labelRes(section.value)), color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.semantics { heading() })
        // Any unrecognised section falls through to the weather pane.
        when (section.value) {
            "update" -> UpdatePane(this, colors)
            "language" -> LanguagePane(colors)
            "device" -> DeviceDetails(state, colors)
            "content" -> ContentPane(application.store, colors)
            else -> WeatherPane(this, application.weather, weatherState, colors)
        }
    }
}

// The detail pane under the names settingsScreenContent passes.
@Composable
internal fun settingsScreenDetail(
    modifier: Modifier,
    state: TvState,
    application: BelrozoApplication,
    colors: BelrozoColors,
    onAction: () -> Unit,
    onSelect: (String) -> Unit,
    landscapeCompact: Boolean,
    selectedPage: MutableState<String>,
    settingsPageIndex: (String) -> Int,
    weatherState: WeatherState,
) = SettingsPane(state, application, colors, onAction, onSelect, landscapeCompact, selectedPage, settingsPageIndex, weatherState, modifier)

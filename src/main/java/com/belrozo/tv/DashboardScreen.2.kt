package com.belrozo.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Content placed inside the width-aware home box: brand, weather, clock, header actions,
// title, the category cards and the footer.
@Composable
internal fun BoxWithConstraintsScope.dashboardHomeContent(
    state: TvState,
    colors: BelrozoColors,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    weatherState: WeatherState,
    onWeatherClick: () -> Unit,
    requester: FocusRequester,
    onCategoryClick: (String) -> Unit,
) {
    // A font scale above 1.3 forces the stacked layout on any screen width, because both slots and
    // wide require it to be false.
    val largeFont = LocalDensity.current.fontScale > 1.3f
    // Three layouts follow from these flags: slots (at least 840×480 dp and no large font),
    // compact (at least 600 dp wide but not slots), and stacked (everything else). For example,
    // 1000×540 dp at font scale 1.0 gives slots, 700×900 dp gives compact, and 1000×540 dp at font
    // scale 1.5 gives stacked.
    val slots = maxWidth >= 840.dp && maxHeight >= 480.dp && !largeFont
    val wide = maxWidth >= 600.dp && !largeFont        // row: cards side-by-side
    val compact = !slots && wide
    // Only the slots layout skips scrolling. SpaceBetween needs a bounded height to spread the
    // header, cards and footer, while the other two layouts may overflow and must scroll.
    Column(
        Modifier
            .fillMaxSize()
            .then(if (!slots) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(horizontal = if (compact) 20.dp else if (!slots) 28.dp else 40.dp, vertical = if (compact) 16.dp else 32.dp),
        verticalArrangement = if (compact) Arrangement.spacedBy(16.dp) else if (!slots) Arrangement.spacedBy(32.dp) else Arrangement.SpaceBetween,
    ) {
        // This branch is the stacked layout, since compact already implies wide.
        if (!slots && !compact) {
            // Narrow screens / large fonts: stacked header.
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) { BelrozoBrand(colors, showVersion = true) }
                    DashboardHeaderActions(state.loading, colors, onSearch, onSettings)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    WeatherChip(weatherState, colors, Modifier.weight(1f), onWeatherClick)
                    DashboardClock(colors)
                }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                BelrozoBrand(colors, showVersion = !compact)
                // Weather gets the flex weight; the clock + buttons keep their natural
                // width on the right.
                WeatherChip(weatherState, colors, Modifier.weight(1f), onWeatherClick)
                Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 16.dp else 24.dp), verticalAlignment = Alignment.CenterVertically) {
                    DashboardClock(colors, showDate = !compact)
                    DashboardHeaderActions(state.loading, colors, onSearch, onSettings)
                }
            }
        }

        // Compact mode tightens spacing and font sizes throughout so the header, cards and footer
        // fit in less room.
        Column(verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 22.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp)) {
                Text(
                    stringResource(R.string.choose_watch),
                    color = colors.text,
                    fontSize = if (compact) 22.sp else 28.sp,
                    lineHeight = if (compact) 28.sp else 34.sp,
                    letterSpacing = (-0.6).sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.semantics { heading() },
                )
                // Catalog name, falling back to the generic "Library" label when missing or blank.
                Text(
                    state.catalog?.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.library),
                    color = colors.secondary,
                    fontSize = if (compact) 14.sp else 16.sp,
                    lineHeight = if (compact) 18.sp else 22.sp,
                    maxLines = if (compact || slots) 2 else Int.MAX_VALUE,
                )
            }

            // Each key is passed both to dashboardCount and to onCategoryClick, so it must match
            // what those expect.
            val cards = listOf(
                "live" to stringResource(R.string.live_tv),
                "movies" to stringResource(R.string.movies),
                "series" to stringResource(R.string.series),
            )

            if (!wide) { // narrow: cards stacked one per row
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Only the first card gets the focus requester, so one shared requester points
                    // at a single node in either layout.
                    cards.forEachIndexed { index, (key, label) ->
                        DashboardCard(key, label, dashboardCount(state, key), colors, Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(requester) else Modifier), onClick = { onCategoryClick(key) })
                    }
                }
            } else { // wide: cards in a row
                // Each card takes equal weight, so all three share the row width evenly.
                Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 20.dp), verticalAlignment = Alignment.Top) {
                    cards.forEachIndexed { index, (key, label) ->
                        DashboardCard(key, label, dashboardCount(state, key), colors, Modifier.weight(1f).then(if (index == 0) Modifier.focusRequester(requester) else Modifier), compact = compact, onClick = { onCategoryClick(key) })
                    }
                }
            }
        }

        DashboardFooter(state, colors)
    }
}

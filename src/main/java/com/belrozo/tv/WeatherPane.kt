/*
 * Draws the settings weather page from a WeatherState and sends choices to WeatherRepository. The
 * heading and summary follow the state passed in, while the query, results, searching flag and
 * search error are local to the pane. Searches and place changes run in the pane's coroutine
 * scope, so leaving the page cancels them. Choosing a place or the automatic place goes to the
 * repository, and the new state arrives as a new state argument.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The settings weather page, drawn into the settings column: the place in use and its reading,
 * a way back to the automatic place, and a place search whose results can be chosen.
 */
@Composable
internal fun WeatherPane(column: ColumnScope, repository: WeatherRepository, state: WeatherState, colors: BelrozoColors) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    // null until a search succeeds; an empty list shows the no-places text.
    var results by remember { mutableStateOf<List<WeatherPlace>?>(null) }
    var searching by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf<String?>(null) }
    Text(stringResource(R.string.automatic_location_hint), color = colors.secondary, fontSize = 14.sp)
    Text(
        when {
            // No place while loading means the location is still being found; with no place
            // otherwise, weather is unavailable.
            state.place == null -> stringResource(if (state.loading) R.string.locating else R.string.weather_unavailable)
            state.automatic -> stringResource(R.string.automatic_location_active, state.place.name)
            else -> stringResource(R.string.manual_place, state.place.name)
        },
        color = colors.text,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Text(weatherSummary(state), color = colors.secondary, fontSize = 16.sp)
    // The way back to the automatic place appears only while a manual place is in use.
    if (!state.automatic) {
        BelrozoAction(stringResource(R.string.automatic_location), colors, Modifier.fillMaxWidth(), primary = false) {
            scope.launch { weatherPaneChooseNone(repository) }
        }
    }
    Text(stringResource(R.string.choose_place), color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    CatalogSearch(query, colors, { query = it }, stringResource(R.string.place_placeholder))
    BelrozoAction(stringResource(if (searching) R.string.searching else R.string.place_search), colors, Modifier.fillMaxWidth(), primary = true) {
        // Taps during a running search are ignored, and the button label shows the searching
        // state.
        if (!searching) scope.launch {
            searching = true
            searchError = null
            // runCatching also catches coroutine cancellation, so it is rethrown below to let the
            // coroutine stop.
            runCatching { repository.search(query) }
                .onSuccess { results = it }
                .onFailure {
                    if (it is CancellationException) throw it
                    // A failed search clears earlier results, so stale places are not offered.
                    results = null
                    // The repository's own refusals (too short, too soon, service down) carry a
                    // message; anything else gets the general search error.
                    searchError = if (it is IllegalArgumentException || it is IllegalStateException) it.message
                    else context.getString(R.string.place_search_error)
                }
            searching = false
        }
    }
    searchError?.let { Text(it, color = colors.secondary, fontSize = 14.sp) }
    // Null (no successful search) shows nothing; an empty list shows the no-places text.
    if (results?.isEmpty() == true) Text(stringResource(R.string.no_places), color = colors.secondary, fontSize = 14.sp)
    results.orEmpty().forEach { place ->
        val label = listOf(place.name, place.country).filter { it.isNotBlank() }.joinToString(", ")
        // Only the manual place in use is highlighted; data-class equality compares name, country
        // and coordinates.
        BelrozoAction(label, colors, Modifier.fillMaxWidth(), primary = !state.automatic && place == state.place) {
            scope.launch { weatherPaneChoosePlace(repository, place) }
        }
    }
    // Attribution lines for the weather and map data.
    Text(stringResource(R.string.weather_source), color = colors.secondary, fontSize = 12.sp)
    Text(stringResource(R.string.map_source), color = colors.secondary, fontSize = 12.sp)
}

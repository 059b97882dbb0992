/*
 * Bridges the weather repository into Compose: a remembered holder is seeded with the current
 * state, and one effect launches two sibling coroutines, one copying emitted states into the
 * holder and one refreshing on a timer.
 */
package com.belrozo.tv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun CoroutineScope.startWeatherJobs(repository: WeatherRepository, stateHolder: MutableState<WeatherState>) {
    launch { collectWeatherState(repository, stateHolder) }
    launch { refreshWeatherForever(repository) }
}

/**
 * Follows the repository's state and refreshes it every minute while the caller is shown.
 */
@Composable
internal fun rememberWeatherState(repository: WeatherRepository): WeatherState {
    val stateHolder = remember(repository) { mutableStateOf(repository.state.value) }
    // Keyed on the repository, so a new repository cancels both jobs and starts fresh ones.
    LaunchedEffect(repository) { startWeatherJobs(repository, stateHolder) }
    return stateHolder.value
}

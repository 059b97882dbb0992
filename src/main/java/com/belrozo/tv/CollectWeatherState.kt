/*
 * Writes each state the repository emits into the given Compose holder, suspending while it
 * collects.
 */
package com.belrozo.tv

import androidx.compose.runtime.MutableState

internal suspend fun collectWeatherState(repository: WeatherRepository, stateHolder: MutableState<WeatherState>) {
    repository.state.collect(WeatherStateCollector(stateHolder))
}

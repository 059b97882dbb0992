package com.belrozo.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both jobs run concurrently, and cancelling this scope stops both.
 */
private fun CoroutineScope.startWeatherJobs(repository: WeatherRepository, stateHolder: MutableState<WeatherState>) {
    launch { collectWeatherState(repository, stateHolder) }
    launch { refreshWeatherForever(repository) }
}

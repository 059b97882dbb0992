/*
 * Flow collector that overwrites a Compose state holder with each emitted value, so readers of it
 * recompose on change.
 */
package com.belrozo.tv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class WeatherStateCollector(private val stateHolder: MutableState<WeatherState>) :
    FlowCollector<WeatherState> {
    override suspend fun emit(value: WeatherState) {
        stateHolder.value = value
    }
}

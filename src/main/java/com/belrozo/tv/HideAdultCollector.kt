/*
 * Applies each emitted flag to the provider and UI state, then refreshes categories if a content
 * type is selected.
 */
package com.belrozo.tv

import kotlinx.coroutines.flow.FlowCollector

internal class HideAdultCollector(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Inverted: emitting true leaves adult content unhidden.
        val hideAdult = !value
        viewModel.provider.setHideAdult(hideAdult)
        viewModel.mutableState.value = viewModel.mutableState.value.copy(hideAdult = hideAdult)
        if (viewModel.mutableState.value.selectedContentType != null) {
            viewModel.applyCategoryVisibility()
        }
    }
}

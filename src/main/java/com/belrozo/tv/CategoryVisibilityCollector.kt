/*
 * Reapplies category visibility on the view model for every emitted Long, ignoring the value.
 */
package com.belrozo.tv

import kotlinx.coroutines.flow.FlowCollector

internal class CategoryVisibilityCollector(private val viewModel: MainViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        viewModel.applyCategoryVisibility()
    }
}

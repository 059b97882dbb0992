/*
 * Wraps the view model's selectLibraryFilter call as a callback that takes the chosen filter.
 */
package com.belrozo.tv

private class LiveScreenSelectLibraryFilter(private val viewModel: MainViewModel) : (LibraryFilter) -> Unit {
    override fun invoke(filter: LibraryFilter) {
        viewModel.selectLibraryFilter(filter)
    }
}

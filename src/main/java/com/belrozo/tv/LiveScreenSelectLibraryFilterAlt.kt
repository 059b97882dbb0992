/*
 * Wraps the same selectLibraryFilter call as a second callback object that takes the chosen
 * filter.
 */
package com.belrozo.tv

private class LiveScreenSelectLibraryFilterAlt(private val viewModel: MainViewModel) : (LibraryFilter) -> Unit {
    override fun invoke(filter: LibraryFilter) {
        viewModel.selectLibraryFilter(filter)
    }
}

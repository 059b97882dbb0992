package com.belrozo.tv

/**
 * Same as LiveScreenSelectLibraryFilter: forwards the filter unchanged.
 */
private class LiveScreenSelectLibraryFilterAlt(private val viewModel: MainViewModel) : (LibraryFilter) -> Unit {
    override fun invoke(p1: LibraryFilter) {
        viewModel.selectLibraryFilter(p1)
    }
}

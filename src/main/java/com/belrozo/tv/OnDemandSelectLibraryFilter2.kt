/*
 * Passes each LibraryFilter straight through to the view model's selectLibraryFilter.
 */
package com.belrozo.tv

internal class OnDemandSelectLibraryFilter2(private val model: MainViewModel) : (LibraryFilter) -> Unit {
    override fun invoke(filter: LibraryFilter) = model.selectLibraryFilter(filter)
}

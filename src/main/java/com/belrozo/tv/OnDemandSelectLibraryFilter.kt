/*
 * Forwards the chosen LibraryFilter to the view model's selectLibraryFilter as a one-argument
 * callback.
 */
package com.belrozo.tv

internal class OnDemandSelectLibraryFilter(private val model: MainViewModel) : (LibraryFilter) -> Unit {
    override fun invoke(filter: LibraryFilter) = model.selectLibraryFilter(filter)
}

package com.belrozo.tv

/**
 * Forwards the chosen library filter to the model without change.
 */
internal class OnDemandSelectLibraryFilter(private val model: MainViewModel) : (LibraryFilter) -> Unit {
    override fun invoke(p1: LibraryFilter) = model.selectLibraryFilter(p1)
}

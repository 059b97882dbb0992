/*
 * Wraps the view model's toggleFavorite call as a callback that takes a catalog item.
 */
package com.belrozo.tv

private class LiveScreenToggleFavorite(private val viewModel: MainViewModel) : (CatalogItem) -> Unit {
    override fun invoke(item: CatalogItem) {
        viewModel.toggleFavorite(item)
    }
}

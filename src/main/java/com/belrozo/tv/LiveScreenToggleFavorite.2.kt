package com.belrozo.tv

class LiveScreenToggleFavorite(private val viewModel: MainViewModel) : (CatalogItem) -> Unit {
    override fun invoke(item: CatalogItem) {
        viewModel.toggleFavorite(item)
    }
}

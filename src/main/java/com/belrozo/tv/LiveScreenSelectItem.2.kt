package com.belrozo.tv

class LiveScreenSelectItem(private val viewModel: MainViewModel) : (CatalogItem) -> Unit {
    override fun invoke(item: CatalogItem) {
        viewModel.selectItem(item)
    }
}

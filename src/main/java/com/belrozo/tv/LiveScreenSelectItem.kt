/*
 * Wraps the view model's selectItem call as a callback that takes a catalog item.
 */
package com.belrozo.tv

private class LiveScreenSelectItem(private val viewModel: MainViewModel) : (CatalogItem) -> Unit {
    override fun invoke(item: CatalogItem) {
        viewModel.selectItem(item)
    }
}

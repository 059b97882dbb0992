/*
 * Binds one catalog item to a no-argument callback that selects it in the view model.
 */
package com.belrozo.tv

private class PosterSelect(
    private val model: MainViewModel,
    private val item: CatalogItem,
) : () -> Unit {
    override fun invoke() = model.selectItem(item)
}

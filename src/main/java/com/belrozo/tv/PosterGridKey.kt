/*
 * Adapts an item-based key function to grid indices through the captured item list.
 */
package com.belrozo.tv

private class PosterGridKey(
    private val key: (Any) -> Any,
    private val items: List<CatalogItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

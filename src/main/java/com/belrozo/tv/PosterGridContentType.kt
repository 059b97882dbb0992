/*
 * Adapts an item-based content-type function to grid indices by looking each index up in items.
 */
package com.belrozo.tv

private class PosterGridContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<CatalogItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-item content-type function into a lookup by index.
 */
package com.belrozo.tv

class CatalogCategoryChipsTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

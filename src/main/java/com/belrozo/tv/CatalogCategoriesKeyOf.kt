/*
 * Turns a per-item key function into a key lookup by index.
 */
package com.belrozo.tv

class CatalogCategoriesKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}

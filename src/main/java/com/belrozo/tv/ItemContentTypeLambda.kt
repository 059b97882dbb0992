/*
 * Derives a content type from the list item at the given index.
 */
package com.belrozo.tv

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}

/*
 * Builds each lazy-list key from both the index and the item at that index.
 */
package com.belrozo.tv

private class IndexedItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

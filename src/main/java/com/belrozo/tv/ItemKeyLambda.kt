/*
 * Derives a lazy-list key from the item at the given index alone.
 */
package com.belrozo.tv

private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Looks up the item at an index and returns the contentType function's result for it.
 */
package com.belrozo.tv

class PlaylistsPaneType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}

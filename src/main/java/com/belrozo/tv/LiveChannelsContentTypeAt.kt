/*
 * Adapts a per-item content-type function into an index lookup over the channel list.
 */
package com.belrozo.tv

private class LiveChannelsContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<CatalogItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Adapts a per-item key function into index-based keys over the channel list.
 */
package com.belrozo.tv

private class LiveChannelsKeyAt(
    private val key: (Any) -> Any,
    private val items: List<CatalogItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

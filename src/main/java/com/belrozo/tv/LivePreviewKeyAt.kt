/*
 * Adapts a per-item key function into index-based keys over the EPG entries.
 */
package com.belrozo.tv

private class LivePreviewKeyAt(
    private val key: (Any) -> Any,
    private val items: List<EpgEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

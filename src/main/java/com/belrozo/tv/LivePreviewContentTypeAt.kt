/*
 * Adapts a per-item content-type function into an index lookup over the EPG entries.
 */
package com.belrozo.tv

private class LivePreviewContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<EpgEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

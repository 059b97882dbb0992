/*
 * Binds one catalog item to a select callback, making a no-argument click handler.
 */
package com.belrozo.tv

internal class LiveChannelSelectAction(
    private val onSelect: (CatalogItem) -> Unit,
    private val item: CatalogItem,
) : () -> Unit {
    override fun invoke() = onSelect(item)
}

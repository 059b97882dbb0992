/*
 * Maps every CatalogItem to null, so all channels share one type.
 */
package com.belrozo.tv

/**
 * Returns null for every channel, whatever item it receives.
 */
private object LiveChannelsNoType : (CatalogItem) -> Any? {
    override fun invoke(channel: CatalogItem): Any? = null
}

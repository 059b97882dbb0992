package com.belrozo.tv

/**
 * Returns null for every channel, whatever item it receives.
 */
private object LiveChannelsNoKey : (CatalogItem) -> Any? {
    override fun invoke(p1: CatalogItem): Any? = null
}

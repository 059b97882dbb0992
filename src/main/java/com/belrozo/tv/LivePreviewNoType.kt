/*
 * Maps every EpgEntry to null, so all entries share one type.
 */
package com.belrozo.tv

/**
 * Returns null for every EPG entry, whatever it receives.
 */
private object LivePreviewNoType : (EpgEntry) -> Any? {
    override fun invoke(entry: EpgEntry): Any? = null
}

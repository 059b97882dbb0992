package com.belrozo.tv

/**
 * Returns null for every EPG entry, whatever it receives.
 */
private object LivePreviewNoKey : (EpgEntry) -> Any? {
    override fun invoke(p1: EpgEntry): Any? = null
}

package com.belrozo.tv

/**
 * Key selector that returns null for every item.
 */
private object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Puts every item into one shared content type: null.
 */
package com.belrozo.tv

/**
 * Content-type selector that returns null for every item.
 */
private object ItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

package com.belrozo.tv

// Default content type for the type list: every item gets the null type.
object HiddenTypeItemsNoType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all rows in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

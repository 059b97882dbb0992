package com.belrozo.tv

// Default content type for the category list: every item gets the null type.
object HiddenCategoryItemsNoType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all rows in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

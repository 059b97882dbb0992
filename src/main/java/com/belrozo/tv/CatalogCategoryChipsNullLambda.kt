package com.belrozo.tv

object CatalogCategoryChipsNullLambda : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p1: Any?) = null
}

/*
 * A content-type function that returns null for every item.
 */
package com.belrozo.tv

object CatalogCategoryChipsNullLambda : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}

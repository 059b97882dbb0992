/*
 * A content-type function that returns null for every item.
 */
package com.belrozo.tv

object CatalogCategoriesNullLambda : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}

/*
 * Forwards a category id, which may be null, to the view model's selectCategory.
 */
package com.belrozo.tv

internal class OnDemandSelectCategory(private val model: MainViewModel) : (String?) -> Unit {
    override fun invoke(categoryId: String?) = model.selectCategory(categoryId)
}

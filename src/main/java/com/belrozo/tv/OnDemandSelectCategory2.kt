/*
 * Passes each category id, null included, straight through to the view model's selectCategory.
 */
package com.belrozo.tv

internal class OnDemandSelectCategory2(private val model: MainViewModel) : (String?) -> Unit {
    override fun invoke(categoryId: String?) = model.selectCategory(categoryId)
}

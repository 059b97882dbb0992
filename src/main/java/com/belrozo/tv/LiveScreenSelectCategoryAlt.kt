/*
 * Wraps the same selectCategory call as a second callback object that takes a nullable id.
 */
package com.belrozo.tv

private class LiveScreenSelectCategoryAlt(private val viewModel: MainViewModel) : (String?) -> Unit {
    override fun invoke(categoryId: String?) {
        viewModel.selectCategory(categoryId)
    }
}

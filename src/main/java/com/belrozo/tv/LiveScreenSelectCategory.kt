/*
 * Wraps the view model's selectCategory call as a callback that takes a nullable category id.
 */
package com.belrozo.tv

private class LiveScreenSelectCategory(private val viewModel: MainViewModel) : (String?) -> Unit {
    override fun invoke(categoryId: String?) {
        viewModel.selectCategory(categoryId)
    }
}

/*
 * Wraps the view model's search call as a callback that takes the query string.
 */
package com.belrozo.tv

private class LiveScreenSearch(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.search(query)
    }
}

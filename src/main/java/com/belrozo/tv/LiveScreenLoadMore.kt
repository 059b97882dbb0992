/*
 * Wraps the view model's loadMore call as a no-argument callback object.
 */
package com.belrozo.tv

private class LiveScreenLoadMore(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}

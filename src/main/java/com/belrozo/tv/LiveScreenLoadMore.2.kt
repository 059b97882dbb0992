package com.belrozo.tv

class LiveScreenLoadMore(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}

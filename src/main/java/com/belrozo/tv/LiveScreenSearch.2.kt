package com.belrozo.tv

class LiveScreenSearch(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.search(query)
    }
}

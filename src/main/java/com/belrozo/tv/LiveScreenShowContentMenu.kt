/*
 * Wraps the view model's showContentMenu call as a no-argument callback object.
 */
package com.belrozo.tv

private class LiveScreenShowContentMenu(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showContentMenu()
    }
}

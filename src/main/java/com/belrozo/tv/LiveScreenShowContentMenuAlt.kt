/*
 * Wraps the same showContentMenu call as a second no-argument callback object.
 */
package com.belrozo.tv

private class LiveScreenShowContentMenuAlt(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.showContentMenu()
    }
}

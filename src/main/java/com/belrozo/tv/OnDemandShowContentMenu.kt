/*
 * Exposes the view model's showContentMenu as a callback that takes no arguments.
 */
package com.belrozo.tv

internal class OnDemandShowContentMenu(private val model: MainViewModel) : () -> Unit {
    override fun invoke() = model.showContentMenu()
}

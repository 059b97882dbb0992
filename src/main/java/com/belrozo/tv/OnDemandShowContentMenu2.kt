/*
 * Wraps the view model's showContentMenu in a no-argument callback object.
 */
package com.belrozo.tv

internal class OnDemandShowContentMenu2(private val model: MainViewModel) : () -> Unit {
    override fun invoke() = model.showContentMenu()
}

/*
 * Forwards each query string, unchanged, to the view model's search as a one-argument callback.
 */
package com.belrozo.tv

internal class OnDemandSearch2(private val model: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) = model.search(query)
}

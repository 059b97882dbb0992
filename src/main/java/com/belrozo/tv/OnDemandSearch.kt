/*
 * Adapts a query callback by forwarding each string to the view model's search.
 */
package com.belrozo.tv

internal class OnDemandSearch(private val model: MainViewModel) : (String) -> Unit {
    override fun invoke(query: String) = model.search(query)
}

package com.belrozo.tv

/**
 * Same behaviour as OnDemandSearch: the query reaches search untouched.
 */
internal class OnDemandSearch2(private val model: MainViewModel) : (String) -> Unit {
    override fun invoke(p1: String) = model.search(p1)
}

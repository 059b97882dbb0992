package com.belrozo.tv

/**
 * Content-type lambda that always returns null, ignoring its input.
 */
object SettingsScreenNoType : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}

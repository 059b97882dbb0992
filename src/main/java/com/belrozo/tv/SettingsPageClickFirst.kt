/*
 * A click action that stores its key as the settings page through setSettingsPage on pageState.
 */
package com.belrozo.tv

import androidx.compose.runtime.MutableState

internal class SettingsPageClickFirst(private val key: String, private val pageState: MutableState<String>) :
    () -> Unit {
    override fun invoke() = setSettingsPage(pageState, key)
}

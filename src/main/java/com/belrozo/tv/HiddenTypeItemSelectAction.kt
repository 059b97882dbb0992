/*
 * Click callback that stores this option's key in typeState, which recomposes everything that
 * reads it.
 */
package com.belrozo.tv

import androidx.compose.runtime.MutableState

internal class HiddenTypeItemSelectAction(
    private val key: String,
    private val typeState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
                typeState.value = key
            }
}

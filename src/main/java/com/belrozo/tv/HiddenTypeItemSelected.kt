/*
 * Semantics block that marks a type option as selected while typeState holds its key. It reads the
 * current value each time semantics are computed.
 */
package com.belrozo.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

internal class HiddenTypeItemSelected(
    private val key: String,
    private val typeState: MutableState<String>
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
            semantics.selected = typeState.value == key
        }
}

/*
 * Semantics block that presents a playlist row as a radio button, selected when active is true.
 * Accessibility services then announce it as one choice among the playlists.
 */
package com.belrozo.tv

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected

internal class PlaylistActiveSelected(
    private val active: Boolean
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
                                        semantics.selected = active
                                        semantics.role = Role.RadioButton
                                    }
}

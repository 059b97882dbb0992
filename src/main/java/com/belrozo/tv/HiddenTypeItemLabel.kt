/*
 * Draws a type option's label as 16sp text from the string resource id given at construction. The
 * text looks the same for either value of the shown flag the button passes in.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal class HiddenTypeItemLabel(
    private val label: Int
) {
    @Composable
@Suppress("UNUSED_PARAMETER")
    operator fun invoke(
        scope: RowScope,
        shown: Boolean
    ) {
        Text(
                                    text = stringResource(label),
                                    fontSize = 16.sp
                                )
    }
}

/*
 * Draws the string resource as 14 sp single-line text, shaped as a label slot that receives a row
 * scope and a selected flag.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * label must be a valid string resource id, since stringResource resolves it during composition.
 */
internal class SettingsLabelSmall(private val label: Int) {
    @Composable
    operator fun invoke(
        scope: RowScope,
        selected: Boolean,
    ) {
        Text(
            text = stringResource(label),
            fontSize = 14.sp,
            maxLines = 1,
        )
    }
}

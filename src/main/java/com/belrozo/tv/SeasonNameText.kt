/*
 * Draws a season's label in a row as a single semibold line.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal class SeasonNameText(
    private val season: Season,
) {
    @Composable
    operator fun RowScope.invoke(selected: Boolean) {
        Text(
            text = if (season.name.isBlank()) {
                stringResource(R.string.season, season.number)
            } else season.name,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

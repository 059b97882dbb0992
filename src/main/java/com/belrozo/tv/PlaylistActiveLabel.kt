/*
 * When active is true, this emits a 12dp spacer followed by 14sp accent-coloured text from
 * R.string.playlists_active. When active is false it emits nothing.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

internal class PlaylistActiveLabel(
    private val active: Boolean,
    private val colors: BelrozoColors
) {
    @Composable
    operator fun invoke() {
        if (active) {
                                            // The spacer is inside the if, so an inactive row gets
                                            // neither the gap nor the text.
                                            Spacer(modifier = Modifier.width(12.dp))
                                            Text(
                                                text = stringResource(R.string.playlists_active),
                                                color = colors.accent,
                                                fontSize = 14.sp
                                            )
                                        }
    }
}

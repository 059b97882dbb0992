/*
 * Draws one live channel's row content: a fixed 44 by 30 dp artwork image, a 12 dp gap, then the
 * channel name filling the rest of the row.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage

internal class LiveChannelButtonContent(
    private val item: CatalogItem,
) {
    @Composable
    operator fun RowScope.invoke(selected: Boolean) {
    // A null contentDescription leaves the image without an accessibility label, so the name text
    // beside it is the only label for the row.
    AsyncImage(
        model = item.artworkUrl,
        contentDescription = null,
        contentScale = ContentScale.Fit,
        modifier = Modifier.size(width = 44.dp, height = 30.dp),
    )
    Spacer(Modifier.width(12.dp))
    // Blank names, including whitespace-only ones, fall back to the unnamed string resource;
    // weight(1f) gives the text all row width left after the image and spacer.
    Text(
        item.name.ifBlank { stringResource(R.string.unnamed) },
        modifier = Modifier.weight(1f),
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 20.sp,
    )
    }
}

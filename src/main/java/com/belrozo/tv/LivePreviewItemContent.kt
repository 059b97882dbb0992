/*
 * Renders the EPG entry at a list index as a LiveEpgRow with the shared colors; the index must be
 * within the list.
 */
package com.belrozo.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class LivePreviewItemContent(
    private val items: List<EpgEntry>,
    private val colors: BelrozoColors,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        LiveEpgRow(items[index], colors)
    }
}

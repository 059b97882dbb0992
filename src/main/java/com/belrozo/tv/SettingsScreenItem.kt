/*
 * Renders one row of the settings page list as a selectable button, called with a lazy list index.
 * It reads that row's page key and label resource from items, shows the row as selected while
 * pageState holds its page, and writes its page into pageState on click. The row whose page equals
 * initialPage gets the shared FocusRequester, so callers can move focus there.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

internal class SettingsScreenItem(
    private val items: List<Pair<String, Int>>,
    private val colors: BelrozoColors,
    private val initialPage: String,
    private val first: FocusRequester,
    private val compact: Boolean,
    private val pageState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (page, labelRes) = items[index]
        CatalogListButton(
            selected = pageState.value == page,
            colors = colors,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp)
                .then(if (page == initialPage) Modifier.focusRequester(first) else Modifier),
            contentPadding = PaddingValues(
                horizontal = 16.dp,
                vertical = if (compact) 8.dp else 14.dp
            ),
            onClick = remember(pageState, page) {
                { pageState.value = page }
            }
        ) {
            SettingsLabelLarge(labelRes)(this, it)
        }
    }
}

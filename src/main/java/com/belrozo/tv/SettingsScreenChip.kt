/*
 * Renders one page chip in a list of settings pages. The item at the index supplies a page key and
 * a label resource. The chip shows as selected when settingsPage reads that key from pageState,
 * and a click writes the key back through SettingsPageClickFirst. Only the chip whose key equals
 * initialPage carries the focus requester first.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

class SettingsScreenChip(
    private val items: List<Pair<String, Int>>,
    private val colors: BelrozoColors,
    private val chip: Modifier,
    private val initialPage: String,
    private val first: FocusRequester,
    private val pageState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Each item pairs a page key with its label resource.
        val (key, label) = items[index]
        // Selection is read from pageState on every composition, so it follows whatever page is
        // stored there.
        val selected = settingsPage(pageState) == key
        CatalogListButton(
            selected = selected,
            colors = colors,
            modifier =
                chip.then(
                    if (key == initialPage) {
                        Modifier.focusRequester(first)
                    } else {
                        // Other chips add an empty Modifier, which leaves chip unchanged.
                        Modifier
                    },
                ),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            onClick = SettingsPageClickFirst(key, pageState),
            label = { SettingsLabelSmall(label)(this, it) },
        )
    }
}

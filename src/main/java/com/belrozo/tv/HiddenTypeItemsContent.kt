/*
 * Renders one row of the type picker list. Each item pairs a type key with the string resource id
 * of its label. The button appears selected, and reports selected semantics, when typeState holds
 * that key. Clicking the button writes the key into typeState, so the previously selected row
 * loses its selection on the next recomposition.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

class HiddenTypeItemsContent(
    private val items: List<Pair<String, Int>>,
    private val colors: BelrozoColors,
    private val typeState: MutableState<String>
) {
    @Composable
@Suppress("UNUSED_PARAMETER")
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val (key, labelRes) = items[index]
                                        // Both the visual selection here and
                                        // HiddenTypeItemSelected compare typeState.value with key,
                                        // so they always agree.
                                        CatalogListButton(
                                            selected = typeState.value == key,
                                            colors = colors,
                                            modifier = Modifier.semantics(
                                                properties = remember(typeState, key) {
                                                    HiddenTypeItemSelected(key, typeState)
                                                }
                                            ),
                                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                                            onClick = remember(typeState, key) {
                                                HiddenTypeItemSelectAction(key, typeState)
                                            },
                                            label = { shown ->
                                                HiddenTypeItemLabel(labelRes)(this, shown)
                                            }
                                        )
                                    }
}

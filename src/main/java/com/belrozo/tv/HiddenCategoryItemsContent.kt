/*
 * Renders one row of the category list as a switch for the type currently held in typeState. The
 * checked value comes from categoryVisible, given that type, the category id and
 * state.hiddenCategories. Toggling hands the new value to HiddenCategoryVisibilityAction, which
 * writes it through the store. Because the row reads typeState.value while composing, changing the
 * selected type recomposes each row against the new type.
 */
package com.belrozo.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class HiddenCategoryItemsContent(
    private val items: List<Category>,
    private val state: TvState,
    private val colors: BelrozoColors,
    private val store: DeviceStore,
    private val typeState: MutableState<String>
) {
    @Composable
@Suppress("UNUSED_PARAMETER")
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val category = items[index]
                                        SettingsSwitch(
                                            label = categoryLabel(category),
                                            checked = categoryVisible(
                                                typeState.value,
                                                category.id,
                                                state.hiddenCategories
                                            ),
                                            colors = colors,
                                            modifier = Modifier.fillMaxWidth(),
                                            onCheckedChange = remember(store, state, typeState, category) {
                                                // Remembered per store, state, typeState and
                                                // category, so recomposition reuses the same
                                                // callback until one of those four changes.
                                                HiddenCategoryVisibilityAction(store, state, category, typeState)
                                            }
                                        )
                                    }
}

/*
 * Switch callback that saves a category's new visibility through the store. The save is keyed by
 * the library scope, the type selected at the moment of the toggle, and the category id.
 */
package com.belrozo.tv

import androidx.compose.runtime.MutableState

internal class HiddenCategoryVisibilityAction(
    private val store: DeviceStore,
    private val state: TvState,
    private val category: Category,
    private val typeState: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
                                                // typeState.value is read on each call rather than
                                                // at construction. A null libraryScope or category
                                                // id throws NullPointerException here.
                                                store.setCategoryVisible(
                                                    state.libraryScope!!,
                                                    typeState.value,
                                                    category.id!!,
                                                    visible
                                                )
                                            }
}

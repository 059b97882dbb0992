/*
 * Decides which catalog categories show, using type, per-type hidden id sets and a name check when
 * hideAdult is set, and builds the preference keys for those sets.
 */
package com.belrozo.tv

/** Content types that can have hidden categories. */
val categoryContentTypes = listOf("live", "movies", "series")

/**
 * A null id is always visible, and a type missing from the map hides nothing.
 */
fun categoryVisible(type: String, id: String?, hidden: Map<String, Set<String>>): Boolean =
    id == null || id !in hidden[type].orEmpty()

fun TvState.visibleCategories(type: String): List<Category> =
    catalog?.categories.orEmpty().filter {
        it.type == type &&
            categoryVisible(type, it.id, hiddenCategories) &&
            (!hideAdult || !isAdultText(it.name))
    }

@JvmName("visibleCategoriesOf")
fun visibleCategories(state: TvState, type: String): List<Category> = state.visibleCategories(type)

/**
 * Unlisted types throw; e.g. scope "abc" gives "hidden_live_categories_abc".
 */
fun hiddenCategoryPreferenceKey(scope: String, type: String = "live"): String {
    require(type in categoryContentTypes)
    return "hidden_${type}_categories_$scope"
}

fun Set<String>.withCategoryVisibility(id: String, visible: Boolean): Set<String> =
    if (visible) this - id else this + id

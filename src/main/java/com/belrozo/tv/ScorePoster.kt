/*
 * Sets the produced state to the item's rating score by name, passing true only for type "series".
 */
package com.belrozo.tv

import androidx.compose.runtime.ProduceStateScope

internal suspend fun ProduceStateScope<String?>.scorePoster(ratings: TmdbRatings, item: CatalogItem) {
    value = ratings.score(item.name, item.type == "series")
}

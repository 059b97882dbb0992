/*
 * Loads one Xtream content type: the categories request runs concurrently in scope while the item
 * list is read and mapped to catalog entries, then each category's total is the count of entries
 * sharing its id. Items without a usable id and categories without an id are dropped.
 */
package com.belrozo.tv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun ProviderCatalog.loadXtreamContent(
    scope: CoroutineScope, type: String, credentials: XtreamCredentials
): Pair<List<Category>, List<ProviderCatalog.Entry>> {
  // Movies use the vod endpoint names, e.g. get_vod_categories; other types pass through
  // unchanged.
  val endpoint = if (type == "movies") "vod" else type
  // Started before the items request so both fetches overlap; it is awaited only after the entries
  // are built.
  val categoriesDeferred = scope.async {
    readList(apiUrl(credentials, "action=get_${endpoint}_categories"), "$type categories")
  }
  val action = if (type == "series") "get_series" else "get_${endpoint}_streams"
  val rawItems = readList(apiUrl(credentials, "action=$action"), "$type items")
  // The index comes from the raw list, so skipped items (missing, empty or "0" id) still use up a
  // position, and ids stay unique.
  val entries = rawItems.mapIndexedNotNull { index, raw ->
    val id = raw[if (type == "series") "series_id" else "stream_id"]
        ?.toString()
        ?.takeUnless { it.isEmpty() || it == "0" }
        ?: return@mapIndexedNotNull null
    // backdrop_path may arrive as a list, where the first element is used, or as a plain string.
    val backdrop = (raw["backdrop_path"] as? List<*>)?.firstOrNull() as? String
        ?: (raw["backdrop_path"] as? String)
    val extension = (raw["container_extension"] as? String)?.takeUnless { it.isBlank() }
    ProviderCatalog.Entry(
        CatalogItem(
            id = "$type-$index-$id",
            providerId = id,
            type = type,
            position = index,
            name = raw["name"] as? String ?: "",
            artworkUrl = (raw["stream_icon"] as? String ?: raw["cover"] as? String)?.takeUnless { it.isBlank() },
            backdropUrl = backdrop?.takeUnless { it.isBlank() },
            rating = (raw["rating"] as? String)?.toDoubleOrNull(),
            genre = (raw["genre"] as? String)?.takeUnless { it.isBlank() },
            description = (raw["plot"] as? String)?.takeUnless { it.isBlank() },
            isAdult = raw["is_adult"]?.toString() in setOf("1", "true"),
            streamUrl = if (type == "series") null else streamUrl(
                credentials, type,
                id,
                extension,
            ),
            // Series fall back to `last_modified` when `added` is missing.
            addedAt =
                catalogTimestamp(raw["added"]) ?: if (type == "series")
                  catalogTimestamp(raw["last_modified"])
                else null,
        ),
        raw["category_id"]?.toString(),
    )
  }
  // Keys are the raw category_id strings, matching the lookup below; a category with no items gets
  // a total of 0.
  val counts = entries.groupingBy { it.categoryId }.eachCount()
  val categories = categoriesDeferred.await().mapNotNull {
    Category(
        id = it["category_id"]?.toString()?.takeUnless { id -> id.isEmpty() } ?: return@mapNotNull null,
        type = type,
        name = it["category_name"] as? String ?: "",
        total = counts[it["category_id"]?.toString()] ?: 0,
    )
  }
  return categories to entries
}

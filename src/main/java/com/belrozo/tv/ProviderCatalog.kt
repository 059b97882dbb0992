/*
 * Keeps one loaded playlist in memory and answers the listing, visibility, EPG, series and
 * subscription queries from it. load() fetches the Xtream types in parallel or parses an M3U
 * download, and wraps the results in an immutable Loaded snapshot. loadRemaining() fetches only
 * the types that failed and merges them into a new snapshot. The generation counter, bumped by
 * load() and clear(), stops a load that finishes after a newer load or a clear from replacing the
 * stored snapshot. Listing goes through visibleItems, which applies category, hidden-category,
 * adult and text filters before the library filter; items() then cuts the result into pages.
 */
package com.belrozo.tv

import android.util.Base64
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The loaded playlist: an Xtream player API source (live, movies and series, each loaded on its
 * own so one failing type stays `loading` until [loadRemaining]) or an M3U file. Lists are
 * answered from memory, filtered by hidden categories and the adult rule.
 */
internal class ProviderCatalog {
    /** An item with the category id the provider listed it under. */
    internal data class Entry(val item: CatalogItem, val categoryId: String?)

    /**
     * Immutable snapshot of one load: every change builds a new instance through with(), so a
     * reader of the volatile field sees either the old state or the new one as a whole.
     */
    private class Loaded(
        val source: PlaylistSource,
        val entries: Map<String, List<Entry>>,
        val categories: Map<String, List<Category>>,
        val pending: Set<String>,
    ) {
        val scope = source.libraryScope()
        /**
         * Lookup by item id across all types; if two entries share an id, associateBy keeps the
         * later one.
         */
        val byId = entries.values.flatten().associateBy { it.item.id }
        // Per type, the ids of categories whose name reads as adult.
        val adultCategories = categories.mapValues { (_, list) ->
            list.filter { isAdultText(it.name) }.mapNotNull { it.id }.toSet()
        }

        /**
         * Successful types replace their entries and categories, because map + overwrites those
         * keys. Failed types join pending, succeeded ones leave it, and a failed type keeps
         * whatever it had before. Example: pending {movies, series}, with movies ok and series
         * failed, gives pending {series} and the new movie list.
         */
        fun with(results: List<Pair<String, Result<Pair<List<Category>, List<Entry>>>>>): Loaded {
            val succeeded = results.mapNotNull { (type, result) -> result.getOrNull()?.let { type to it } }.toMap()
            return Loaded(
                source,
                entries + succeeded.mapValues { it.value.second },
                categories + succeeded.mapValues { it.value.first },
                pending - succeeded.keys + results.filter { it.second.isFailure }.map { it.first },
            )
        }

        /**
         * One section per type in categoryContentTypes order; a type with no entries yet counts 0
         * and shows loading while it is pending.
         */
        fun catalog() = Catalog(
            source.name,
            source.version,
            categoryContentTypes.map { ContentSection(it, entries[it]?.size ?: 0, loading = it in pending) },
            categoryContentTypes.flatMap { categories[it].orEmpty() },
        )
    }

    @Volatile private var loaded: Loaded? = null
    // Bumped by load() and clear(), so work started for an older catalog does not store its result.
    @Volatile private var generation = 0
    @Volatile private var hideAdult = true

    val libraryScope: String? get() = loaded?.scope
    /**
     * Per type, the category ids the user hid; it is read on every visibility check, so a new map
     * takes effect on the next query.
     */
    @Volatile var hiddenCategories: Map<String, Set<String>> = emptyMap()

    fun setHideAdult(hide: Boolean) {
        hideAdult = hide
    }

    fun clear() {
        // Bumped first, so a load or loadRemaining still in flight sees a changed generation and
        // drops its result.
        generation++
        loaded = null
        hiddenCategories = emptyMap()
    }

    suspend fun load(source: PlaylistSource): Catalog {
        // This call's own generation: when a later load or clear changes the field, the snapshot
        // is not stored, but the catalog is still returned to this caller.
        val generation = ++this.generation
        val credentials = source.xtream
        val results = if (credentials != null) {
            loadTypes(credentials, categoryContentTypes).also { results ->
                // With no type loaded there is no catalog: the load fails with the first error.
                if (results.none { it.second.isSuccess }) throw results.first().second.exceptionOrNull()!!
            }
        } else {
            // The M3U path has no per-type failures: a failed download or parse throws out of
            // load.
            loadM3u(source)
        }
        val next = Loaded(source, emptyMap(), emptyMap(), emptySet()).with(results)
        if (generation == this.generation) loaded = next
        return next.catalog()
    }

    /** Loads the types still marked loading again; null when none are, or after [clear]. */
    suspend fun loadRemaining(): Catalog? {
        // Returns null without a snapshot, for an M3U source, or with nothing pending; only
        // pending types are fetched again, so loaded ones are not downloaded twice.
        val current = loaded ?: return null
        val credentials = current.source.xtream ?: return null
        if (current.pending.isEmpty()) return null
        val generation = this.generation
        val results = loadTypes(credentials, current.pending.toList())
        // A load or clear during the fetch makes this result stale, so it is dropped and null is
        // returned.
        if (generation != this.generation) return null
        return current.with(results).also { loaded = it }.catalog()
    }

    private suspend fun loadTypes(credentials: XtreamCredentials, types: List<String>) = coroutineScope {
        // All types are fetched concurrently; awaitAll returns their results in the order of
        // types.
        types.map { async { loadTypeResult(it, credentials) } }.awaitAll()
    }

    internal suspend fun loadXtream(
        credentials: XtreamCredentials, type: String,
    ): Pair<List<Category>, List<Entry>> = withContext(Dispatchers.IO) {
        loadXtreamContent(this, type, credentials)
    }

    /** Downloads the M3U file at the source URL and hands it to [M3uParser]. */
    private suspend fun loadM3u(source: PlaylistSource) = withContext(Dispatchers.IO) {
        // The whole file is parsed once and the reader is closed; each type then takes its own
        // slice.
        val parsed = open(source.url).bufferedReader().use { M3uParser.parse(it) }
        categoryContentTypes.map { type ->
            val typed = parsed.filter { it.contentType == type }
            // The index counts within the type, so ids read like live-0-<url>, live-1-<url>; the
            // same URL listed twice in one type still gets two ids.
            val entries = typed.mapIndexed { index, entry ->
                Entry(
                    CatalogItem(
                        id = "$type-$index-${entry.streamUrl}",
                        providerId = entry.streamUrl,
                        type = type,
                        position = index,
                        name = entry.name,
                        artworkUrl = entry.logoUrl,
                        backdropUrl = null,
                        rating = null,
                        genre = null,
                        description = null,
                        isAdult = false,
                        streamUrl = entry.streamUrl,
                    ),
                    entry.groupName,
                )
            }
            // Each entry's categoryId is its group name, so categories come from the distinct
            // group names in order of first appearance, with their entry counts: groups A, B, A
            // give A with 2 and B with 1.
            val counts = typed.groupingBy { it.groupName }.eachCount()
            val categories = typed.distinctBy { it.groupName }.map {
                Category(it.groupName, type, it.groupName, counts[it.groupName] ?: 0, it.generatedGroup, it.groupLanguage)
            }
            // Every type succeeds here, so an M3U snapshot never has pending types.
            type to Result.success(categories to entries)
        }
    }

    suspend fun items(
        type: String,
        categoryId: String?,
        query: String,
        page: Int,
        filter: LibraryFilter,
        favorites: Set<String>,
        recentKeys: List<String>,
    ): ItemPage = withContext(Dispatchers.Default) {
        val items = visibleItems(type, categoryId, query, filter, favorites, recentKeys)
        // Pages start at 1. With 250 items, page 2 drops 100 and returns items 101 to 200 with
        // more = true (250 > 200); page 3 returns 50 with more = false. A page below 1 gives drop
        // a negative count, which throws.
        ItemPage(items.drop((page - 1) * PageSize).take(PageSize), page, items.size > page * PageSize)
    }

    /**
     * Live channels come back unpaged and are filtered on the caller's thread.
     */
    fun liveChannels(
        categoryId: String?,
        query: String,
        filter: LibraryFilter,
        favorites: Set<String>,
        recentKeys: List<String>,
    ): List<CatalogItem> = visibleItems("live", categoryId, query, filter, favorites, recentKeys)

    private fun visibleItems(
        type: String,
        categoryId: String?,
        query: String,
        filter: LibraryFilter,
        favorites: Set<String>,
        recentKeys: List<String>,
    ): List<CatalogItem> {
        val current = loaded ?: return emptyList()
        val search = query.trim()
        // Category and visibility are checked first, then a case-insensitive name search (a blank
        // query matches all), then the library filter.
        return current.entries[type].orEmpty().asSequence()
            .filter { (categoryId == null || it.categoryId == categoryId) && visible(current, it) }
            .map { it.item }
            .filter { search.isEmpty() || it.name.contains(search, ignoreCase = true) }
            .filterLibrary(filter, favorites, recentKeys)
            .toList()
    }

    fun isItemVisible(item: CatalogItem): Boolean {
        val current = loaded ?: return false
        // False when nothing is loaded or the id is not in the current snapshot, for example an
        // item from an earlier catalog.
        return visible(current, current.byId[item.id] ?: return false)
    }

    // Hidden categories, and with hideAdult the provider's adult flag and adult category names.
    private fun visible(current: Loaded, entry: Entry): Boolean =
        categoryVisible(entry.item.type, entry.categoryId, hiddenCategories) &&
            (!hideAdult || !entry.item.isAdult && entry.categoryId !in current.adultCategories[entry.item.type].orEmpty())

    /** The channel's short EPG (Xtream get_short_epg), times in Unix seconds; empty without Xtream. */
    suspend fun epg(item: CatalogItem): List<EpgEntry> = withContext(Dispatchers.IO) {
        val credentials = loaded?.source?.xtream ?: return@withContext emptyList()
        val json = readJson(apiUrl(credentials, "action=get_short_epg&stream_id=${encode(item.providerId)}"))
        val listings = json.optJSONArray("epg_listings") ?: JSONArray()
        // A listing without start_timestamp or stop_timestamp makes getLong throw JSONException.
        List(listings.length()) { listings.getJSONObject(it) }.map {
            // Xtream sends title and description base64-encoded.
            EpgEntry(
                it.getLong("start_timestamp"),
                it.getLong("stop_timestamp"),
                it.text("title")?.let { text -> decodeBase64(text) }.orEmpty(),
                it.text("description")?.let { text -> decodeBase64(text) }?.takeUnless { text -> text.isBlank() },
            )
        }.sortedWith(EpgStartComparator())
    }

    /** Seasons and episodes of a series (Xtream get_series_info). */
    suspend fun series(item: CatalogItem): SeriesDetails = withContext(Dispatchers.IO) {
        // Throws IllegalStateException when nothing is loaded or the source is M3U.
        val credentials = checkNotNull(loaded?.source?.xtream) { "Series details need an Xtream source" }
        val json = readJson(apiUrl(credentials, "action=get_series_info&series_id=${encode(item.providerId)}"))
        val seasons = json.optJSONArray("seasons") ?: JSONArray()
        // Season metadata keyed by season_number; a missing number reads as 0, and duplicates keep
        // the last object.
        val seasonInfo = List(seasons.length()) { seasons.getJSONObject(it) }.associateBy { it.optInt("season_number") }
        val episodesJson = json.optJSONObject("episodes") ?: JSONObject()
        // Episode lists are keyed by the season number as text. toInt throws on a non-numeric key,
        // and toSortedMap orders the keys as numbers, so keys "10" and "2" give seasons 2 then 10.
        val episodes = episodesJson.keys().asSequence().associate { season ->
            val list = episodesJson.getJSONArray(season)
            season.toInt() to List(list.length()) { list.getJSONObject(it) }.map {
                val id = it.get("id").toString()
                Episode(id, it.optInt("episode_num"), it.text("title").orEmpty(),
                    streamUrl(credentials, "series", id, it.text("container_extension")))
            }
        }.toSortedMap()
        // Seasons follow the episode lists; a season without a name stays blank, and SeasonNameText
        // shows the localized label for it.
        SeriesDetails(
            seasons = episodes.keys.map { Season(it, seasonInfo[it]?.text("name").orEmpty(), seasonInfo[it]?.text("cover")) },
            episodes = episodes,
        )
    }

    suspend fun subscription(source: PlaylistSource): SubscriptionInfo =
        withContext(Dispatchers.IO) { loadSubscription(source) }

    /** Reads a JSON array of objects from [url]; [label] names the list in errors. */
    internal fun readList(url: String, label: String): List<Map<String, Any?>> {
        val body = open(url).bufferedReader().use { it.readText() }
        val array = try {
            JSONArray(body)
        } catch (error: Exception) {
            throw IOException("$label: no JSON list", error)
        }
        return List(array.length()) { array.optJSONObject(it) }.filterNotNull().map { it.plainMap() }
    }

    private fun readJson(url: String) = JSONObject(open(url).bufferedReader().use { it.readText() })

    internal fun apiUrl(credentials: XtreamCredentials, query: String?): String =
        "${credentials.serverUrl.trimEnd('/')}/player_api.php?username=${encode(credentials.username)}" +
            "&password=${encode(credentials.password)}" + (query?.let { "&$it" } ?: "")

    /** Xtream stream path: live/, movie/ or series/, then user, password and id.extension. */
    internal fun streamUrl(credentials: XtreamCredentials, type: String, id: String, extension: String?): String {
        // Example: type movies, id 42 and no extension give
        // <server>/movie/<user>/<password>/42.mp4; live without an extension ends in .ts.
        val path = if (type == "movies") "movie" else type
        val ext = extension ?: if (type == "live") "ts" else "mp4"
        return "${credentials.serverUrl.trimEnd('/')}/$path/${credentials.username}/${credentials.password}/$id.$ext"
    }

    /**
     * Connecting times out after 10 s and reading after 30 s. The caller closes the stream, and
     * HttpURLConnection throws an IOException instead of returning a stream for error statuses.
     */
    internal fun open(url: String): InputStream {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
        }
        return connection.inputStream
    }

    private companion object {
        /** Items per page; changeChannel pages with the same size. */
        const val PageSize = 100

        fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

        fun decodeBase64(value: String) = String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)

        /**
         * The isNull check is needed because optString returns the text "null" for a JSON null;
         * missing and blank values also become null.
         */
        fun JSONObject.text(key: String): String? =
            optString(key).takeUnless { isNull(key) || it.isBlank() }

        fun JSONObject.plainMap(): Map<String, Any?> = keys().asSequence().associateWith { plain(opt(it)) }

        fun plain(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.plainMap()
            is JSONArray -> List(value.length()) { plain(value.opt(it)) }
            else -> value
        }
    }
}

/*
 * score normalizes the name with tmdbQuery, answers from a shared cache, and otherwise runs fetch
 * under a four-permit semaphore on the IO dispatcher. Any exception, including a non-200 status,
 * becomes null and is not cached, so a later call retries.
 */
package com.belrozo.tv

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

// Title rating via TMDB search, with the key sent as api_key or, when long, as a Bearer token.
// No key = disabled. First result with votes gives vote_average, rounded to one decimal; no match
// is cached as empty.
class TmdbRatings(private val key: String = "") {
    /**
     * Values are the formatted score, or an empty string for a lookup that found none.
     */
    private val cache = ConcurrentHashMap<String, String>()
    private val limit = Semaphore(4)
    val enabled: Boolean get() = key.isNotBlank()

    suspend fun score(name: String, tv: Boolean = false): String? {
        if (!enabled) return null
        val (title, year) = tmdbQuery(name)
        if (title.isBlank()) return null
        // For example "false|The Promised Land|2023"; the year part is "null" when none was found.
        val cacheKey = "$tv|$title|$year"
        cache[cacheKey]?.let { return it.ifEmpty { null } }
        return runCatching { limit.withPermit { fetch(title, year, tv) } }.getOrNull()
            ?.also { cache[cacheKey] = it }
            ?.ifEmpty { null }
    }

    private suspend fun fetch(title: String, year: String?, tv: Boolean): String =
        withContext(Dispatchers.IO) {
            val bearer = key.length > 40   // long keys go in the Authorization header
            val type = if (tv) "tv" else "movie"
            val query = URLEncoder.encode(title, "UTF-8")
            // Series filter on first_air_date_year, films on year.
            val yearFilter = year?.let { "&${if (tv) "first_air_date_year" else "year"}=$it" } ?: ""
            val url = "https://api.themoviedb.org/3/search/$type?query=$query$yearFilter" +
                if (bearer) "" else "&api_key=$key"
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
                if (bearer) setRequestProperty("Authorization", "Bearer $key")
            }
            try {
                // Throws IllegalStateException, which the runCatching in score turns into null.
                check(connection.responseCode == 200)
                val body = connection.inputStream.bufferedReader().readText()
                val results = JSONObject(body).getJSONArray("results")
                // Takes the first result, in response order, with a positive vote_count.
                val best = (0 until results.length()).map { results.getJSONObject(it) }
                    .firstOrNull { it.optInt("vote_count") > 0 }
                // 7.456 becomes "7.5"; Locale.ROOT keeps the dot separator, and a zero average
                // also yields an empty string.
                best?.optDouble("vote_average")?.takeIf { it > 0 }
                    ?.let { "%.1f".format(Locale.ROOT, it) } ?: ""
            } finally { connection.disconnect() }
        }
}

// Stands in for The Movie Database's search API (api.themoviedb.org, asked by TmdbRatings;
// StandIns routes that host here): GET /3/search/movie and /3/search/tv over the titles of
// stubs/services/data/tmdb/titles.json. Every word of "query" must begin a word of the title or
// the original title (case and accents ignored); "year"/"primary_release_year" (movies) or
// "first_air_date_year"/"year" (series) keep that year only. Exact titles come first, then the
// more popular. The key must be the accepted api_key parameter or the accepted read access token
// as a Bearer header (both in the data file), else 401 as TMDB answers.
package com.belrozo.tv.stubs

import com.sun.net.httpserver.HttpExchange
import java.text.Normalizer
import org.json.JSONObject

internal class TmdbStandIn {
    private val data = readData("tmdb/titles.json")
    val apiKey: String = data.getJSONObject("accepted_keys").getString("api_key")
    val readAccessToken: String = data.getJSONObject("accepted_keys").getString("read_access_token")

    val server = serve("tmdb", ::handle)

    private fun handle(exchange: HttpExchange) {
        val query = exchange.parameters()
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (query.one("api_key") != apiKey && bearer != readAccessToken) {
            return exchange.sendJson(401, mapOf("status_code" to 7,
                "status_message" to "Invalid API key: You must be granted a valid key.", "success" to false))
        }
        val type = Regex("/3/search/(movie|tv)").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
            ?: return exchange.sendJson(404, mapOf("status_code" to 34,
                "status_message" to "The resource you requested could not be found.", "success" to false))
        val tv = type == "tv"
        val terms = words(query.one("query").orEmpty())
        // Only query, year and page shape the answer; the language, include_adult and region
        // parameters that TMDB's search accepts are ignored, so results keep the data file's text
        // and are never filtered for adult content.
        val year = (if (tv) query.one("first_air_date_year") ?: query.one("year")
            else query.one("year") ?: query.one("primary_release_year"))?.takeIf { it.isNotBlank() }
        val titleKey = if (tv) "name" else "title"
        val originalKey = if (tv) "original_name" else "original_title"
        val dateKey = if (tv) "first_air_date" else "release_date"
        val found = if (terms.isEmpty()) emptyList() else data.getJSONArray(type).objects()
            .filter { entry ->
                val own = words(entry.optString(titleKey)) + words(entry.optString(originalKey))
                terms.all { term -> own.any { it.startsWith(term) } } &&
                    (year == null || entry.optString(dateKey).startsWith(year))
            }
            .sortedWith(compareByDescending<JSONObject> {
                words(it.optString(titleKey)) == terms || words(it.optString(originalKey)) == terms
            }.thenByDescending { it.optDouble("popularity", 0.0) })
        val page = query.one("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        exchange.sendJson(200, mapOf(
            "page" to page,
            "results" to found.drop((page - 1) * 20).take(20).map { entry ->
                val id = entry.getLong("id")
                // Every result gets poster and backdrop paths made from its id, so none is ever
                // null, whereas on TMDB a title without artwork has null paths.
                JSONObject(entry.toString()).put("adult", false).put("poster_path", "/$id-poster.jpg").put("backdrop_path", "/$id-backdrop.jpg")
                    .apply { if (!tv) put("video", false) }
            },
            "total_pages" to maxOf(1, (found.size + 19) / 20),
            "total_results" to found.size,
        ))
    }

    private fun words(text: String): List<String> =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
            .split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
}

// Stands in for Photon (photon.komoot.io), the place search of WeatherRepository
// (https://photon.komoot.io/api/, which StandIns routes here). It searches the places of
// stubs/services/data/weather/places.json: every word of "q" must begin a word of the place's
// name (or another name of it), its state or its country, ignoring case and accents; repeated
// "layer" parameters keep those layers only; "limit" caps the list (default 15). Exact names come
// first, then larger places. The answer is a GeoJSON FeatureCollection with [longitude, latitude]
// points, as Photon's.
package com.belrozo.tv.stubs

import com.sun.net.httpserver.HttpExchange
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

internal class PlaceSearchStandIn {
    private val places = JSONArray(dataFile("weather/places.json").readText()).objects()

    val server = serve("photon", ::handle)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path.trimEnd('/') != "/api") return exchange.sendJson(404, mapOf("message" to "Not found"))
        val query = exchange.parameters()
        val q = query.one("q")?.takeIf { it.isNotBlank() }
            ?: return exchange.sendJson(400, mapOf("message" to "missing search term 'q': /?q=berlin"))
        val layers = query["layer"].orEmpty().toSet()
        val limit = query.one("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 15
        val terms = words(q)
        // Places match by word prefixes over a fixed list, with exact names and then larger
        // population first. Photon instead ranks its results by its own search relevance over
        // OpenStreetMap data.
        val found = places
            .filter { layers.isEmpty() || it.getString("layer") in layers }
            .filter { place ->
                val own = (names(place) + listOf(place.getString("state"), place.getString("country"))).flatMap { words(it) }
                terms.all { term -> own.any { it.startsWith(term) } }
            }
            .sortedWith(compareByDescending<JSONObject> { place -> names(place).any { words(it) == terms } }
                .thenByDescending { it.optDouble("population", 0.0) })
            .take(limit)
        // osm_type is always R here, while Photon reports N, W or R to match the kind of map
        // object found.
        exchange.sendJson(200, mapOf(
            "type" to "FeatureCollection",
            "features" to found.map { place ->
                mapOf(
                    "type" to "Feature",
                    "geometry" to mapOf("type" to "Point", "coordinates" to listOf(place.getDouble("lon"), place.getDouble("lat"))),
                    "properties" to listOfNotNull(
                        "osm_type" to "R",
                        "osm_id" to place.getLong("osm_id"),
                        "osm_key" to "place",
                        "osm_value" to place.getString("osm_value"),
                        "type" to place.getString("layer"),
                        "countrycode" to place.getString("countrycode"),
                        "name" to place.getString("name"),
                        "country" to place.getString("country"),
                        (place.opt("city") as? String)?.let { "city" to it },
                        "state" to place.getString("state"),
                    ).toMap(),
                )
            },
        ))
    }

    private fun names(place: JSONObject): List<String> =
        listOf(place.getString("name")) + place.optJSONArray("alt_names")?.let { List(it.length(), it::getString) }.orEmpty()

    private fun words(text: String): List<String> =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
            .split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
}

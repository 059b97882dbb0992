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

internal class PlaceSearchStandIn {
    private val places = (Json.parse(dataFile("weather/places.json").readText()) as List<*>).map {
        @Suppress("UNCHECKED_CAST")
        it as Map<String, Any?>
    }

    val server = serve("photon", ::handle)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path.trimEnd('/') != "/api") return exchange.sendJson(404, mapOf("message" to "Not found"))
        val query = exchange.parameters()
        val q = query.one("q")?.takeIf { it.isNotBlank() }
            ?: return exchange.sendJson(400, mapOf("message" to "missing search term 'q': /?q=berlin"))
        val layers = query["layer"].orEmpty().toSet()
        val limit = query.one("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 15
        val terms = words(q)
        val found = places
            .filter { layers.isEmpty() || it.str("layer") in layers }
            .filter { place ->
                val own = (names(place) + listOf(place.str("state"), place.str("country"))).flatMap { words(it.orEmpty()) }
                terms.all { term -> own.any { it.startsWith(term) } }
            }
            .sortedWith(compareByDescending<Map<String, Any?>> { place -> names(place).any { words(it.orEmpty()) == terms } }
                .thenByDescending { it.num("population") ?: 0.0 })
            .take(limit)
        exchange.sendJson(200, mapOf(
            "type" to "FeatureCollection",
            "features" to found.map { place ->
                mapOf(
                    "type" to "Feature",
                    "geometry" to mapOf("type" to "Point", "coordinates" to listOf(place.num("lon"), place.num("lat"))),
                    "properties" to listOfNotNull(
                        "osm_type" to "R",
                        "osm_id" to place.num("osm_id")?.toLong(),
                        "osm_key" to "place",
                        "osm_value" to place.str("osm_value"),
                        "type" to place.str("layer"),
                        "countrycode" to place.str("countrycode"),
                        "name" to place.str("name"),
                        "country" to place.str("country"),
                        place.str("city")?.let { "city" to it },
                        "state" to place.str("state"),
                    ).toMap(),
                )
            },
        ))
    }

    @Suppress("UNCHECKED_CAST")
    private fun names(place: Map<String, Any?>): List<String?> = listOf(place.str("name")) + (place["alt_names"] as List<String>?).orEmpty()

    private fun words(text: String): List<String> =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
            .split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
}

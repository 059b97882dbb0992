/*
 * Describes a forecast place, formats it as a rounded query (59.91273, 10.74609 gives
 * lat=59.9127&lon=10.7461), and writes it as JSON for storage.
 */
package com.belrozo.tv

import java.util.Locale
import org.json.JSONObject

/**
 * A place the forecast is fetched for; json() writes the keys that WeatherRepository.storedPlace reads.
 */
data class WeatherPlace(
    val name: String,
    val country: String,
    val latitude: Double,
    val longitude: Double,
) {
    // The forecast query string; met.no takes at most four decimals.
    val coordinates: String
        get() = String.format(Locale.ROOT, "lat=%.4f&lon=%.4f", latitude, longitude)

    /**
     * Each key matches its field name; country may be blank.
     */
    fun json(): JSONObject = JSONObject()
        .put("name", name)
        .put("country", country)
        .put("latitude", latitude)
        .put("longitude", longitude)
}

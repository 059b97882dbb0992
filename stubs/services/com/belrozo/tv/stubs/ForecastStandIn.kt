// Stands in for MET Norway's Locationforecast 2.0 "compact" (api.met.no, asked by
// WeatherRepository; StandIns routes that host here). It computes the forecast from the lat, lon
// (and optional altitude) asked for: temperature from latitude, season, local solar time and
// altitude; cloud, rain, wind, humidity and pressure as slow waves seeded by the coordinates;
// day or night symbols from the sun's height. The model "runs" every hour: Last-Modified is the
// start of the current hour, Expires the next, and an If-Modified-Since not older than the run
// gets 304. Hourly steps for 48 hours, then six-hourly to nine days, in the compact JSON layout.
// Like the real service it refuses requests without a User-Agent (403) and gzips when asked.
package com.belrozo.tv.stubs

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlin.math.sin
import org.json.JSONObject

internal class ForecastStandIn {
    val server = serve("met.no", ::handle)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/weatherapi/locationforecast/2.0/compact") {
            return exchange.sendText(404, "Not found")
        }
        if (exchange.requestHeaders.getFirst("User-Agent").isNullOrBlank()) {
            return exchange.sendText(403, "Forbidden: identify yourself with a User-Agent")
        }
        val query = exchange.parameters()
        val lat = query.one("lat")?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
        val lon = query.one("lon")?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
        if (lat == null || lon == null) return exchange.sendText(400, "Bad request: lat and lon are required")
        val altitude = query.one("altitude")?.toDoubleOrNull() ?: 0.0
        val place = Place(truncate(lat), truncate(lon), altitude)

        // Unlike the real service, whose Last-Modified and Expires follow its model updates, a new
        // run here starts on every full hour of the clock. Last-Modified and Expires are therefore
        // always exactly one hour apart, and the 304 check compares against that hour.
        val run = System.currentTimeMillis() / HOUR * HOUR
        val headers = mapOf("Last-Modified" to http(run), "Expires" to http(run + HOUR))
        val since = exchange.requestHeaders.getFirst("If-Modified-Since")
            ?.let { runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrNull() }
        if (since != null && since >= run) return exchange.sendBytes(304, ByteArray(0), "application/json", headers)
        exchange.sendBytes(200, JSONObject(forecast(place, run)).toString().toByteArray(), "application/json", headers, gzip = true)
    }

    private class Place(val lat: Double, val lon: Double, val altitude: Double) {
        // Phases of the weather waves, fixed per place.
        val phases = DoubleArray(6) { k -> floor(abs(sin(lat * 12.9898 + lon * 78.233 + k) * 43758.5453) % 1.0 * 2 * PI * 1000) / 1000 }
    }

    private class State(val temperature: Double, val cloud: Double, val rain: Double, val wind: Double,
        val direction: Double, val humidity: Double, val pressure: Double, val day: Boolean)

    /**
     * Every value is a fixed formula of place and time, not output of a weather model as from the
     * real service. The same place and hour always give the same numbers, and no real weather is
     * reflected.
     */
    private fun state(place: Place, time: Long): State {
        val hours = time.toDouble() / HOUR
        val utc = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC)
        val dayOfYear = utc.dayOfYear
        val solarHour = ((utc.hour + utc.minute / 60.0 + place.lon / 15) % 24 + 24) % 24
        val phases = place.phases
        val cloud = (55 + 35 * sin(hours / 17 + phases[0]) + 15 * sin(hours / 5.3 + phases[1])).coerceIn(0.0, 100.0)
        val rain = if (cloud > 82) (cloud - 82) / 6 else 0.0
        val hemisphere = if (place.lat >= 0) 1 else -1
        val season = -cos(2 * PI * (dayOfYear - 20) / 365.0) * hemisphere
        val temperature = 27 - 0.33 * abs(place.lat) + 0.15 * abs(place.lat) * season +
            4 * cos(2 * PI * (solarHour - 15) / 24) * (1 - cloud / 200) - place.altitude * 0.0065 - rain * 0.5
        val declination = -23.44 * PI / 180 * cos(2 * PI * (dayOfYear + 10) / 365.0)
        val latitude = place.lat * PI / 180
        val elevation = asin(sin(latitude) * sin(declination) + cos(latitude) * cos(declination) * cos(PI / 12 * (solarHour - 12)))
        return State(
            temperature = temperature,
            cloud = cloud,
            rain = rain,
            wind = 1.5 + 6 * abs(sin(hours / 11 + phases[2])),
            direction = ((phases[3] * 180 / PI + hours * 3) % 360 + 360) % 360,
            humidity = (50 + 0.45 * cloud).coerceIn(0.0, 100.0),
            pressure = 1013 + 9 * sin(hours / 29 + phases[4]),
            day = elevation > -0.833 * PI / 180,
        )
    }

    /**
     * Only clearsky, fair, partlycloudy, cloudy, and light, normal or heavy rain, sleet or snow
     * come out here. The real service's symbol set also has codes such as fog, showers and
     * thunder.
     */
    private fun symbol(cloud: Double, rainPerHour: Double, temperature: Double, day: Boolean): String {
        val suffix = if (day) "_day" else "_night"
        if (rainPerHour > 0) {
            val kind = when {
                temperature < 0.5 -> "snow"
                temperature < 2 -> "sleet"
                else -> "rain"
            }
            return when {
                rainPerHour >= 2.5 -> "heavy$kind"
                rainPerHour >= 0.5 -> kind
                else -> "light$kind"
            }
        }
        return when {
            cloud < 13 -> "clearsky$suffix"
            cloud < 38 -> "fair$suffix"
            cloud < 75 -> "partlycloudy$suffix"
            else -> "cloudy"
        }
    }

    /** The summary and total rain of the [hours] from [time]. */
    private fun period(place: Place, time: Long, hours: Int): Map<String, Any?> {
        val states = (0 until hours).map { state(place, time + it * HOUR) }
        val rain = states.sumOf { it.rain }
        val code = symbol(states.maxOf { it.cloud }, rain / hours, states.minOf { it.temperature }, states.first().day)
        return mapOf("summary" to mapOf("symbol_code" to code), "details" to mapOf("precipitation_amount" to round(rain)))
    }

    private fun forecast(place: Place, run: Long): Map<String, Any?> {
        val hourly = (0 until 48).map { run + it * HOUR }
        val lastHourly = hourly.last()
        val sixHourly = generateSequence((lastHourly / (6 * HOUR) + 1) * 6 * HOUR) { it + 6 * HOUR }
            .takeWhile { it <= run + 9 * 24 * HOUR }.toList()
        val times = hourly + sixHourly
        return mapOf(
            "type" to "Feature",
            "geometry" to mapOf("type" to "Point", "coordinates" to listOf(place.lon, place.lat, place.altitude.roundToLong())),
            "properties" to mapOf(
                "meta" to mapOf(
                    "updated_at" to iso(run),
                    "units" to mapOf(
                        "air_pressure_at_sea_level" to "hPa",
                        "air_temperature" to "celsius",
                        "cloud_area_fraction" to "%",
                        "precipitation_amount" to "mm",
                        "relative_humidity" to "%",
                        "wind_from_direction" to "degrees",
                        "wind_speed" to "m/s",
                    ),
                ),
                "timeseries" to times.mapIndexed { index, time ->
                    val step = state(place, time)
                    val data = linkedMapOf<String, Any?>(
                        "instant" to mapOf("details" to mapOf(
                            "air_pressure_at_sea_level" to round(step.pressure),
                            "air_temperature" to round(step.temperature),
                            "cloud_area_fraction" to round(step.cloud),
                            "relative_humidity" to round(step.humidity),
                            "wind_from_direction" to round(step.direction),
                            "wind_speed" to round(step.wind),
                        )),
                    )
                    if (index < times.size - 1) {
                        data["next_12_hours"] = period(place, time, 12).let { mapOf("summary" to it["summary"], "details" to emptyMap<String, Any>()) }
                        if (time in hourly) data["next_1_hours"] = period(place, time, 1)
                        data["next_6_hours"] = period(place, time, 6)
                    }
                    mapOf("time" to iso(time), "data" to data)
                },
            ),
        )
    }

    private fun truncate(value: Double) = (value * 10_000).toLong() / 10_000.0

    private fun round(value: Double) = (value * 10).roundToLong() / 10.0

    private fun iso(time: Long) = Instant.ofEpochMilli(time).toString()

    private fun http(time: Long) = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC))

    private companion object {
        const val HOUR = 3_600_000L
    }
}

/*
 * Turns a met.no forecast document into a temperature and a condition resource: parseWeather picks
 * the time step and reads its air temperature, and weatherCondition maps the summary symbol to a
 * string resource.
 */
package com.belrozo.tv

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * The temperature in °C and the condition as a string resource.
 */
data class WeatherReading(val temperature: Double, val condition: Int)

/**
 * Reads a met.no locationforecast 2.0 "compact" document: the last time step at or before now
 * (the first one when all are later).
 */
internal fun parseWeather(json: String, now: Long): WeatherReading {
    val series = JSONObject(json).getJSONObject("properties").getJSONArray("timeseries")
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * Relies on ascending times: steps at 10:00, 11:00 and 12:00 with now at 11:30 give 11:00. An
     * empty series throws.
     */
    val step = (0 until series.length()).map { series.getJSONObject(it) }
        .lastOrNull { format.parse(it.getString("time"))!!.time <= now } ?: series.getJSONObject(0)
    val data = step.getJSONObject("data")
    /**
     * The next hour is preferred, then 6 and 12 hours; without any summary, the empty symbol reads
     * as cloudy.
     */
    val symbol = listOf("next_1_hours", "next_6_hours", "next_12_hours")
        .firstNotNullOfOrNull { data.optJSONObject(it)?.optJSONObject("summary")?.optString("symbol_code") } ?: ""
    return WeatherReading(
        data.getJSONObject("instant").getJSONObject("details").getDouble("air_temperature"),
        weatherCondition(symbol)
    )
}

// Symbol codes are names like "partlycloudy_day" or "lightrainshowersandthunder".
private fun weatherCondition(symbol: String): Int = when {
    "thunder" in symbol -> R.string.thunder
    "sleet" in symbol -> R.string.sleet
    "snow" in symbol -> R.string.snow
    "rain" in symbol -> R.string.rain
    // Precipitation checks run first, so rainandthunder gives thunder and lightsnowshowers_day
    // gives snow before any prefix check.
    symbol.startsWith("fog") -> R.string.fog
    symbol.startsWith("partlycloudy") -> R.string.partly_cloudy
    symbol.startsWith("clearsky") || symbol.startsWith("fair") ->
        if (symbol.endsWith("_night")) R.string.clear_night else R.string.sunny
    else -> R.string.cloudy
}

/*
 * Covers the dashboard and the weather feature. On screen it checks the section tiles,
 * subscription line, clock, settings and refresh, and the weather chip with the located place and
 * then a chosen one. It also checks parseWeather against small documents built by forecast, and
 * that WeatherRepository keeps a chosen place across instances. The UI tests start from AppTest's
 * licensed helper and drive Compose nodes, while the parse and repository tests call the functions
 * directly.
 */
package com.belrozo.tv

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.util.TimeZone
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DashboardWeatherTest : AppTest() {
    @Test
    fun dashboardTilesClockSubscriptionSettingsAndRefresh() {
        // Taken before launch, so the clock checks below can match this time or a later one.
        val start = System.currentTimeMillis()
        val model = licensed(launch())
        val totals = model.state.value.catalog!!.sections.associate { it.type to it.total }
        for ((type, label) in listOf("live" to "Live TV", "movies" to "Movies", "series" to "Series")) {
            assertTrue(totals.getValue(type) > 0)
            // Each tile is found by its label together with the total from the loaded catalog, so
            // the shown counts must match the sections.
            compose.onNode(hasText(label) and hasText("${totals[type]} available")).performClick()
            waitFor { model.state.value.selectedContentType == type }
            // Returns to the dashboard on the UI thread before the next tile is clicked.
            compose.runOnUiThread { model.showContentMenu() }
        }
        // The Xtream stand-in's account is valid for 45 days (its user_info exp_date).
        waitForText("Playlist connected · 45 days left")
        val activity = activity()
        // Formats with the same zone, locale and 24-hour setting the activity uses, so the strings
        // match the screen.
        val clock = { time: Long ->
            deviceClock(time, TimeZone.getDefault(), activity.resources.configuration.locales[0], DateFormat.is24HourFormat(activity))
        }
        compose.onNodeWithText(clock(start).let { "${it.date} · ${it.zone}" }).assertExists()
        // The minute may turn during the test, so either the start time or the current time may be
        // on screen.
        assertTrue(listOf(start, System.currentTimeMillis()).any {
            compose.onAllNodesWithText(clock(it).time).fetchSemanticsNodes().isNotEmpty()
        })

        compose.onNodeWithContentDescription("Settings").performClick()
        waitForText("Choose the app language.")
        compose.onNodeWithText("Back").performClick()
        // Refresh retries: it reconnects to the backend, whose stand-in refuses the licence.
        compose.onNodeWithContentDescription("Refresh").performClick()
        // Refresh ends the activation, and the licence screen with its Check playlist button comes
        // back.
        waitFor { !model.state.value.activated }
        waitForText("Check playlist")
    }

    @Test
    fun weatherChipFollowsTheAutomaticPlaceThenTheChosenOne() {
        licensed(launch())
        val weather = (activity().application as BelrozoApplication).weather
        // Builds the chip text from a reading, with the temperature rounded to a whole number.
        val summary = { state: WeatherState ->
            activity().getString(R.string.weather_summary, state.reading!!.temperature.roundToInt(), activity().getString(state.reading.condition))
        }
        // The IP location stand-in places loopback in Utrecht.
        waitFor { weather.state.value.reading != null }
        val located = weather.state.value
        // The located place comes back as Utrecht and is marked automatic.
        assertEquals("Utrecht" to true, located.place?.name to located.automatic)
        compose.onNode(hasText("Utrecht") and hasText(summary(located))).performClick()
        waitForText("Automatic: Utrecht")

        // The place search is the only editable field on this screen.
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("U")
        compose.onNodeWithText("Search place").performScrollTo().performClick()
        // A single letter is refused with a prompt asking for at least two letters.
        waitForText("Vul minstens twee letters in.")
        field.performTextReplacement("amsterdam")
        compose.onNodeWithText("Search place").performScrollTo().performClick()
        // A search result shows the place name with its country.
        waitForText("Amsterdam, Nederland")
        compose.onNodeWithText("Amsterdam, Nederland").performScrollTo().performClick()
        waitFor { weather.state.value.run { place?.name == "Amsterdam" && reading != null } }
        val chosen = weather.state.value
        // The chosen place keeps its coordinates and is marked as not automatic.
        assertEquals(WeatherPlace("Amsterdam", "Nederland", 52.3728, 4.8936) to false, chosen.place to chosen.automatic)
        compose.onNodeWithText("Back").performClick()
        // Back on the dashboard, the chip now shows Amsterdam with its own reading.
        compose.onNode(hasText("Amsterdam") and hasText(summary(chosen))).assertExists()
    }

    /** A compact locationforecast document; each step is (time, symbol keys by period). */
    private fun forecast(vararg steps: Pair<String, Map<String, String>>) = JSONObject().put("properties", JSONObject().put("timeseries", JSONArray(
        steps.mapIndexed { index, (time, symbols) ->
            val data = JSONObject().put("instant", JSONObject().put("details", JSONObject().put("air_temperature", index + 0.5)))
            // Temperatures run 0.5, 1.5, 2.5 by step position, so a reading tells which step was
            // used; each period key gets a summary symbol_code.
            symbols.forEach { (period, code) -> data.put(period, JSONObject().put("summary", JSONObject().put("symbol_code", code))) }
            JSONObject().put("time", time).put("data", data)
        },
    ))).toString()

    /**
     * Turns an ISO-8601 instant into epoch milliseconds.
     */
    private fun at(time: String) = java.time.Instant.parse(time).toEpochMilli()

    @Test
    fun parseWeatherTakesTheStepAtNowAndItsShortestSummary() {
        val json = forecast(
            "2024-03-01T10:00:00Z" to mapOf("next_1_hours" to "fog", "next_6_hours" to "rain"),
            "2024-03-01T11:00:00Z" to mapOf("next_6_hours" to "snow"),
            "2024-03-01T12:00:00Z" to emptyMap(),
        )
        // A time before the first step still uses that step, and its next_1_hours fog wins over
        // next_6_hours rain.
        assertEquals(WeatherReading(0.5, R.string.fog), parseWeather(json, at("2024-03-01T09:00:00Z")))
        assertEquals(WeatherReading(1.5, R.string.snow), parseWeather(json, at("2024-03-01T11:00:00Z")))
        // From 11:00 up to just before 12:00, the 11:00 step applies with its only summary, snow.
        assertEquals(WeatherReading(1.5, R.string.snow), parseWeather(json, at("2024-03-01T11:59:59Z")))
        // A time past the last step uses the last one, and a step with no symbol gives cloudy.
        assertEquals(WeatherReading(2.5, R.string.cloudy), parseWeather(json, at("2024-03-02T00:00:00Z")))
    }

    @Test
    fun parseWeatherMapsMetNoSymbolsToConditions() {
        mapOf(
            "lightrainshowersandthunder_day" to R.string.thunder, "heavysleetshowers_night" to R.string.sleet,
            "lightsnow" to R.string.snow, "rainshowers_polartwilight" to R.string.rain, "fog" to R.string.fog,
            "partlycloudy_night" to R.string.partly_cloudy, "clearsky_night" to R.string.clear_night,
            "fair_day" to R.string.sunny, "cloudy" to R.string.cloudy,
        ).forEach { (symbol, condition) ->
            val json = forecast("2024-03-01T10:00:00Z" to mapOf("next_1_hours" to symbol))
            // The symbol is the assertion message, so a failure names it; the cases show day,
            // night and polartwilight suffixes and intensity prefixes reaching the same condition.
            assertEquals(symbol, condition, parseWeather(json, at("2024-03-01T10:00:00Z")).condition)
        }
    }

    @Test
    fun aChosenPlaceIsStoredAndWinsOverTheLocatedOneUntilCleared() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val place = WeatherPlace("İstanbul", "", 41.0082, 28.9784)
        // Every step uses a new repository, so the choice must have been persisted, not just held
        // in memory.
        runBlocking { WeatherRepository(context).choose(place) }
        // Read back with no reading yet and automatic false.
        assertEquals(WeatherState(place, null, automatic = false), WeatherRepository(context).state.value)
        runBlocking { WeatherRepository(context).choose(null) }
        val located = WeatherPlace("Utrecht", "Netherlands", 52.0907, 5.1214)
        // After clearing, a fresh repository starts from the automatic Utrecht place.
        assertEquals(WeatherState(located, null, automatic = true), WeatherRepository(context).state.value)
    }
}

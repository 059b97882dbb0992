/*
 * Keeps the chosen weather place and its forecast reading in a StateFlow, and backs it with
 * SharedPreferences so that places, the last forecast body and per-host back-off survive restarts.
 * refresh takes the manual place first, then a recent automatic one, then a fresh IP lookup. It
 * reuses the cached forecast for the same coordinates until that expires, and otherwise asks
 * met.no again with If-Modified-Since. choose stores or clears the manual place, opens the refresh
 * gate and then refreshes. search runs under its own lock, with a small in-memory cache and at
 * least 1.5 seconds between network queries. Every network call goes through request, which
 * records Retry-After back-off per host and fails at once while that back-off is active.
 */
package com.belrozo.tv

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class WeatherRepository(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("belrozo_weather", Context.MODE_PRIVATE)
    /**
     * A manual place wins over the last automatic one; automatic is true only when no manual place
     * is stored.
     */
    private val mutable = MutableStateFlow(
        WeatherState(storedPlace(MANUAL) ?: storedPlace(AUTOMATIC), null, storedPlace(MANUAL) == null)
    )
    val state: StateFlow<WeatherState> = mutable.asStateFlow()
    /**
     * Serializes choose and refresh so that writes to nextAttempt and the state cannot interleave;
     * search uses searchMutex and does not wait on this lock.
     */
    private val mutex = Mutex()
    private val searchMutex = Mutex()
    /**
     * Keys are trimmed, lowercased queries, so "Gent " and "gent" share one entry.
     */
    private val searches = LinkedHashMap<String, List<WeatherPlace>>()
    /**
     * Epoch millis before which refresh does nothing; zero lets the next call run at once.
     */
    private var nextAttempt = 0L
    /**
     * Set only when a network search starts; cache hits leave it unchanged.
     */
    private var lastSearch = 0L

    /**
     * Yields null for a missing key and for malformed JSON or JSON lacking name, latitude or
     * longitude, because runCatching swallows the parse error.
     */
    private fun storedPlace(key: String) = runCatching {
        preferences.getString(key, null)?.let { value ->
            JSONObject(value).run {
                WeatherPlace(
                    getString("name"),
                    optString("country"),
                    getDouble("latitude"),
                    getDouble("longitude")
                )
            }
        }
    }.getOrNull()

    /**
     * Passing null removes the manual place and switches back to automatic mode. refresh is called
     * after the lock is released because Mutex is not reentrant, so calling it inside the lock
     * would deadlock.
     */
    suspend fun choose(place: WeatherPlace?) { mutex.withLock {
        preferences.edit().apply {
            if (place == null) remove(MANUAL) else putString(MANUAL, place.json().toString())
        }.apply()
        // Drops the reading at once so the old place's forecast is not shown under the new place.
        mutable.value = WeatherState(place, null, place == null)
        nextAttempt = 0
    }; refresh() }

    suspend fun refresh() { mutex.withLock {
        val now = System.currentTimeMillis()
        // Inside the gate the state is left exactly as it was.
        if (now < nextAttempt) return
        mutable.value = mutable.value.copy(loading = true, error = null)
        runCatching { withContext(Dispatchers.IO) {
            val chosen = storedPlace(MANUAL)
            // A stored automatic location is reused for half an hour.
            val age = now - preferences.getLong(LOCATED_AT, 0)
            // Example: located 20 minutes ago reuses the stored place, while 40 minutes ago calls
            // locate. A zero timestamp or a clock that moved backwards also triggers locate.
            val place = chosen ?: if (age < 0 || age >= 30 * 60_000) locate() else storedPlace(AUTOMATIC) ?: locate()
            // The takeIf reads the previous state, so the old reading survives only while the
            // place is unchanged.
            mutable.value = mutable.value.copy(place = place, reading = mutable.value.reading.takeIf { mutable.value.place == place }, automatic = chosen == null)
            // The cached body and its Last-Modified belong to one coordinates string; any other
            // place ignores both.
            val sameArea = preferences.getString(COORDINATES, null) == place.coordinates
            val cached = preferences.getString(FORECAST, null)?.takeIf { sameArea }
            val expires = preferences.getLong(EXPIRES, 0)
            val json = if (cached != null && now < expires) cached else {
                val url = "https://api.met.no/weatherapi/locationforecast/2.0/compact?${place.coordinates}"
                // If-Modified-Since is sent only when a cached body for this area exists, so a 304
                // normally has a body to fall back on.
                val response = request(url, preferences.getString(LAST_MODIFIED, null)?.takeIf { cached != null })
                (if (response.status == HttpURLConnection.HTTP_NOT_MODIFIED) cached ?: error("Weer niet beschikbaar.") else response.body).also {
                    preferences.edit().putString(FORECAST, it).putString(COORDINATES, place.coordinates)
                        .putString(LAST_MODIFIED, response.modified ?: preferences.getString(LAST_MODIFIED, null)?.takeIf { sameArea })
                        .putLong(EXPIRES, response.expires.coerceAtLeast(now + 15 * 60_000)).apply()
                }
            }
            mutable.value = WeatherState(place, parseWeather(json, now), chosen == null)
            // Spread the next refresh by up to a minute.
            nextAttempt = now + 15 * 60_000 + (0L..60_000L).random()
        } }.onFailure {
            // Cancellation only clears loading and is rethrown, so the caller's cancellation still
            // propagates and no error is shown.
            if (it is CancellationException) {
                mutable.value = mutable.value.copy(loading = false)
                throw it
            }
            if (it !is Exception) throw it
            // Any Exception, including the check failures in request, keeps the place and reading,
            // shows an error and blocks retries for five minutes.
            nextAttempt = now + 5 * 60_000
            mutable.value = mutable.value.copy(loading = false, error = R.string.weather_error)
        }
    } }

    private fun locate(): WeatherPlace {
        val response = request(
            "https://ipwho.is/?fields=success,city,region,country,latitude,longitude"
        )
        val root = JSONObject(response.body)
        // An unsuccessful lookup throws here, and refresh turns that into the error state.
        check(root.optBoolean("success"))
        val name = root.optString("city").ifBlank { root.optString("region") }
        val place = WeatherPlace(name, root.optString("country"), root.getDouble("latitude"), root.getDouble("longitude"))
        // Stores the time next to the place for refresh's 30-minute reuse check.
        preferences.edit().putString(AUTOMATIC, place.json().toString()).putLong(LOCATED_AT, System.currentTimeMillis()).apply()
        return place
    }

    suspend fun search(query: String): List<WeatherPlace> = searchMutex.withLock {
        val clean = query.trim().take(100)
        // The require and check failures carry user-facing messages for the caller to show; "a"
        // fails here, while " ab " passes as "ab".
        require(clean.length >= 2) { "Vul minstens twee letters in." }
        val key = clean.lowercase()
        searches[key]?.let { return it }
        val now = System.currentTimeMillis()
        // lastSearch is set before the request, so a failed request still counts toward the
        // spacing.
        check(now - lastSearch >= 1_500) { "Wacht even en probeer opnieuw." }
        lastSearch = now
        withContext(Dispatchers.IO) { JSONObject(request(
            "https://photon.komoot.io/api/?q=${URLEncoder.encode(clean, "UTF-8")}&limit=5&layer=city&layer=locality"
        ).body).getJSONArray("features")
            .let { features -> (0 until features.length()).mapNotNull { index -> runCatching { features.getJSONObject(index).run {
                val point = getJSONObject("geometry").getJSONArray("coordinates")
                val properties = getJSONObject("properties")
                // GeoJSON coordinates are ordered longitude then latitude, so index 1 is the
                // latitude. Features missing any field are skipped by runCatching.
                WeatherPlace(properties.getString("name"), properties.optString("country"), point.getDouble(1), point.getDouble(0))
            } }.getOrNull() } }.distinct()
            .also { if (searches.size >= 30) searches.clear(); searches[key] = it } }
    }

    private fun request(url: String, modified: String? = null): Response {
        val host = URL(url).host
        // Back-off requested by a host is remembered until its time has passed.
        val key = "$RETRY_AFTER_PREFIX$host"
        // Back-off is stored per host, so a throttled geocoder does not block forecast requests.
        check(System.currentTimeMillis() >= preferences.getLong(key, 0)) { "Probeer het later opnieuw." }
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000; readTimeout = 15_000
            setRequestProperty("User-Agent", "Belrozo/${BuildConfig.VERSION_NAME} (https://belrozo.example)")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Encoding", "gzip")
            modified?.let { setRequestProperty("If-Modified-Since", it) }
        }
        try {
            val code = connection.responseCode
            if (code == 429 || code == 503) {
                val now = System.currentTimeMillis()
                val header = connection.getHeaderField("Retry-After")
                // Numeric seconds are clamped to between one minute and one day; for example, "5"
                // becomes 60 seconds.
                val retryAfterSeconds = header?.toLongOrNull()?.coerceIn(60, 86_400)
                // A non-numeric value is parsed as an HTTP date, defaulting to 15 minutes when it
                // is missing or unparseable.
                val until = retryAfterSeconds?.times(1000)?.plus(now) ?: connection.getHeaderFieldDate("Retry-After", now + 15 * 60_000)
                preferences.edit().putLong(key, until.coerceAtLeast(now + 60_000)).apply()
            }
            // A 429 or 503 fails here after its back-off has been recorded.
            check(code in 200..299 || code == HttpURLConnection.HTTP_NOT_MODIFIED) { "Service niet beschikbaar." }
            // A 304 carries no body; refresh substitutes its cached forecast.
            val body = if (code == HttpURLConnection.HTTP_NOT_MODIFIED) "" else {
                val stream = if (connection.contentEncoding == "gzip") GZIPInputStream(connection.inputStream) else connection.inputStream
                stream.bufferedReader().use { it.readText() }
            }
            return Response(
                body,
                code,
                connection.getHeaderFieldDate("Expires", System.currentTimeMillis() + 15 * 60_000),
                connection.getHeaderField("Last-Modified")
            )
        } finally { connection.disconnect() }
    }
    /**
     * expires is in epoch millis, and status lets refresh tell a 304 apart from a fresh body.
     */
    private data class Response(val body: String, val status: Int, val expires: Long, val modified: String?)
    private companion object {
        const val MANUAL = "manual"; const val AUTOMATIC = "automatic"; const val LOCATED_AT = "located_at"
        const val FORECAST = "forecast"; const val COORDINATES = "coordinates"; const val LAST_MODIFIED = "last_modified"; const val EXPIRES = "expires"
        const val RETRY_AFTER_PREFIX = "retry_after_"
    }
}

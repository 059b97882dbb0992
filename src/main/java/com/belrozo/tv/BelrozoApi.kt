/*
 * Wraps a JSON-over-HTTP backend for device registration, bootstrap, identity, playlist selection
 * and app updates. Each suspend call moves to the IO dispatcher, then goes through request, which
 * builds the URL from baseUrl, adds an optional bearer token and JSON body, and throws
 * ApiException on any non-2xx status. Answers are mapped into Bootstrap, PlaylistResponse or
 * AppUpdate. The device token returned by register is what later calls pass in.
 */
package com.belrozo.tv

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BelrozoApi(private val baseUrl: String) {
    suspend fun register(installationId: String, deviceIdentifier: String): Pair<String, Bootstrap> = withContext(Dispatchers.IO) {
        val json = request("devices/register", "POST", body = JSONObject()
            .put("installation_id", installationId)
            .put("device_identifier", deviceIdentifier)
            .put("app_version", BuildConfig.VERSION_NAME))
        // The token and the bootstrap state are both read from the same registration response.
        Pair(json.getString("device_token"), bootstrap(json))
    }

    suspend fun bootstrap(token: String): Bootstrap = withContext(Dispatchers.IO) {
        bootstrap(request("devices/bootstrap", "GET", token))
    }

    internal suspend fun source(token: String): PlaylistResponse = withContext(Dispatchers.IO) {
        parsePlaylistResponse(request("playlist/source", "GET", token))
    }

    internal suspend fun selectPlaylist(token: String, id: String): PlaylistResponse = withContext(Dispatchers.IO) {
        parsePlaylistResponse(request("playlist/active", "PUT", token, JSONObject().put("playlist_id", id))).also {
            // Throws IllegalArgumentException if the server reports a different active playlist
            // than the one asked for.
            require(it.source.id == id)
        }
    }


    suspend fun identify(token: String, deviceIdentifier: String): Bootstrap = withContext(Dispatchers.IO) {
        bootstrap(request("devices/identity", "PUT", token, JSONObject().put("device_identifier", deviceIdentifier)))
    }

    suspend fun unassign(token: String): JSONObject = withContext(Dispatchers.IO) {
        request("devices/registration", "DELETE", token)
    }

    internal suspend fun latestAppUpdate(token: String): AppUpdate? = withContext(Dispatchers.IO) {
        try {
            val json = request("app/latest", "GET", token)
            AppUpdate(
                versionCode = json.getInt("version_code"),
                versionName = json.getString("version_name"),
                sha256 = json.getString("sha256").lowercase()
            )
        } catch (error: ApiException) {
            // A 404 answer means there is no update to offer
            if (error.status == 404) null else throw error
        }
    }

    fun appDownloadUrl(versionCode: Int): String = "${baseUrl.trimEnd('/')}/app/releases/$versionCode/download"

    private fun bootstrap(json: JSONObject) = Bootstrap(
        status = json.getString("status"),
        deviceIdentifier = json.nullableString("device_identifier"),
        deviceKey = json.nullableString("device_key"),
        trialEndsAt = json.nullableString("trial_ends_at"),
        portalUrl = json.nullableString("portal_url"),
        lifetimePrice = json.nullableString("lifetime_price"),
        demoStreamUrl = json.nullableString("demo_stream_url"),
        playlistVersion = json.optLong("playlist_version").let { if (json.isNull("playlist_version")) null else it },
        pollAfterSeconds = json.optLong("poll_after_seconds", 5),
        playlistId = json.nullableString("playlist_id"),
        playlistsVersion = json.nullableString("playlists_version")
    )

    private fun request(path: String, method: String, token: String? = null, body: JSONObject? = null): JSONObject {
        val connection = (URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            // doOutput is set before the stream is opened, and the body is fully written before
            // responseCode triggers reading the reply.
            if (body != null) {
                doOutput = true
                outputStream.bufferedWriter().use { it.write(body.toString()) }
            }
        }
        val status = connection.responseCode
        // errorStream can be null, so orEmpty turns a bodiless reply into an empty string.
        val response = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (status !in 200..299) {
            // If the error body is not valid JSON, the message falls back to a fixed text with the
            // status code.
            val message = runCatching { JSONObject(response).optString("message") }.getOrDefault("Verbindingsfout $status")
            throw ApiException(status, message)
        }
        // A blank 2xx body, such as a bodiless DELETE reply, yields an empty JSONObject instead of
        // a parse error.
        return if (response.isBlank()) JSONObject() else JSONObject(response)
    }

    private fun JSONObject.nullableString(key: String): String? =
        optString(key).takeUnless { isNull(key) || it.isBlank() || it == "null" }
}

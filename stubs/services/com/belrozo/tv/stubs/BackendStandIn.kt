// Stands in for the app's backend, BelrozoApi at https://service.example/api/v1/ (StandIns routes
// that host here). It is a licence server that never grants: every bootstrap answers status
// "expired" with no playlist version and no playlist, and nothing in it (no request, setting, date
// or helper) changes that. It does the rest of its work for real: POST devices/register issues a
// token per installation (a new one revokes the old), keeps the device identifier, makes a device
// key and gives the portal URL; PUT devices/identity, GET devices/bootstrap and
// DELETE devices/registration act on the device of the bearer token (unknown tokens get 401);
// GET app/latest names the newest release file in the releases folder with its SHA-256 (404 when
// none is published) and GET app/releases/{code}/download sends that file.
// Settings come from stubs/services/data/backend/backend.json.
package com.belrozo.tv.stubs

import com.belrozo.tv.BuildConfig
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONObject

internal class BackendStandIn(private val releases: File) {
    private class Device(
        val installationId: String,
        var identifier: String,
        val key: String,
        var token: String,
        var appVersion: String?,
        val registeredAt: Long,
        var lastSeenAt: Long,
    )

    private val config = readData("backend/backend.json")
    private val random = SecureRandom()
    private val devices = LinkedHashMap<String, Device>() // by installation id

    val server = serve("backend", ::handle)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        if (path == "/stand-in/devices" && method == "GET") return exchange.sendJson(200, deviceList())
        if (!path.startsWith(API)) return exchange.sendJson(404, message("Not found"))
        val route = path.removePrefix(API).trim('/')
        val downloadMatch = Regex("app/releases/(\\d+)/download").matchEntire(route)
        when {
            route == "devices/register" && method == "POST" -> register(exchange)
            route == "devices/identity" && method == "PUT" -> withDevice(exchange) { identify(exchange, it) }
            route == "devices/bootstrap" && method == "GET" -> withDevice(exchange) { exchange.sendJson(200, bootstrap(it)) }
            route == "devices/registration" && method == "DELETE" -> withDevice(exchange) { unregister(exchange, it) }
            route == "playlist/source" && method == "GET" ||
                route == "playlist/active" && method == "PUT" -> withDevice(exchange) {
                // No device ever holds a licence here, so no playlist is ever handed out.
                exchange.sendJson(403, message("This device has no active licence."))
            }
            route == "app/latest" && method == "GET" -> withDevice(exchange) { latest(exchange) }
            downloadMatch != null && method in setOf("GET", "HEAD") -> download(exchange, downloadMatch.groupValues[1].toInt())
            route in ROUTES -> exchange.sendJson(405, message("Method not allowed"))
            else -> exchange.sendJson(404, message("Not found"))
        }
    }

    private fun register(exchange: HttpExchange) {
        val body = exchange.bodyJson()
        val installationId = body.text("installation_id")
        val identifier = body.text("device_identifier")
        if (installationId == null || identifier == null) {
            return exchange.sendJson(422, message("installation_id and device_identifier are required."))
        }
        val answer = synchronized(devices) {
            val now = System.currentTimeMillis()
            val device = devices[installationId]?.also {
                // One token per installation: registering again revokes the earlier token.
                it.token = newToken()
                it.identifier = identifier
                it.appVersion = body.text("app_version")
                it.lastSeenAt = now
            } ?: Device(installationId, identifier, newKey(), newToken(), body.text("app_version"), now, now)
                .also { devices[installationId] = it }
            mapOf("device_token" to device.token) + bootstrap(device)
        }
        exchange.sendJson(201, answer)
    }

    private fun identify(exchange: HttpExchange, device: Device) {
        val identifier = exchange.bodyJson().text("device_identifier")
            ?: return exchange.sendJson(422, message("device_identifier is required."))
        val answer = synchronized(devices) {
            device.identifier = identifier
            bootstrap(device)
        }
        exchange.sendJson(200, answer)
    }

    private fun unregister(exchange: HttpExchange, device: Device) {
        synchronized(devices) { devices.remove(device.installationId) }
        exchange.sendJson(200, mapOf("status" to "unassigned", "device_identifier" to device.identifier))
    }

    /** The device's bootstrap: always refused, see the top of this file. */
    private fun bootstrap(device: Device): Map<String, Any?> = synchronized(devices) {
        device.lastSeenAt = System.currentTimeMillis()
        mapOf(
            "status" to STATUS,
            "device_identifier" to device.identifier,
            "device_key" to device.key,
            "trial_ends_at" to null,
            "portal_url" to config.getString("portal_url"),
            "lifetime_price" to config.getString("lifetime_price"),
            "demo_stream_url" to null,
            "playlist_version" to null,
            "poll_after_seconds" to config.optLong("poll_after_seconds", 5L),
            "playlist_id" to null,
            "playlists_version" to null,
        )
    }

    private fun latest(exchange: HttpExchange) {
        val release = releaseFiles().maxByOrNull { it.first }
            ?: return exchange.sendJson(404, message("No release has been published."))
        val (code, name, file) = release
        exchange.sendJson(200, mapOf(
            "version_code" to code,
            "version_name" to name,
            "sha256" to sha256(file.readBytes()),
            "size" to file.length(),
            "download_url" to "${BuildConfig.API_BASE_URL}app/releases/$code/download",
        ))
    }

    private fun download(exchange: HttpExchange, code: Int) {
        // The download is a plain link; a token, when one is sent, must still be known.
        if (exchange.requestHeaders.getFirst("Authorization") != null && device(exchange) == null) {
            return exchange.sendJson(401, message("Unknown device token."))
        }
        val file = releaseFiles().firstOrNull { it.first == code }?.third
            ?: return exchange.sendJson(404, message("Release $code is not published."))
        val bytes = file.readBytes()
        exchange.sendFile(bytes, "application/vnd.android.package-archive", mapOf(
            "Content-Disposition" to "attachment; filename=\"${file.name}\"",
            "X-Checksum-Sha256" to sha256(bytes),
        ))
    }

    /** Published releases: files named "<versionCode>_<versionName>.apk" in the releases folder. */
    private fun releaseFiles(): List<Triple<Int, String, File>> =
        releases.listFiles().orEmpty().mapNotNull { file ->
            RELEASE.matchEntire(file.name)?.let { Triple(it.groupValues[1].toInt(), it.groupValues[2], file) }
        }

    private fun deviceList() = synchronized(devices) {
        devices.values.map {
            mapOf(
                "installation_id" to it.installationId,
                "device_identifier" to it.identifier,
                "device_key" to it.key,
                "device_token" to it.token,
                "app_version" to it.appVersion,
                "status" to STATUS,
                "registered_at" to Instant.ofEpochMilli(it.registeredAt).toString(),
                "last_seen_at" to Instant.ofEpochMilli(it.lastSeenAt).toString(),
            )
        }
    }

    private inline fun withDevice(exchange: HttpExchange, action: (Device) -> Unit) {
        val device = device(exchange) ?: return exchange.sendJson(401, message("Unknown device token."))
        action(device)
    }

    private fun device(exchange: HttpExchange): Device? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return synchronized(devices) { devices.values.firstOrNull { it.token == token } }
    }

    private fun newToken() = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun newKey(): String {
        val alphabet = config.getString("device_key_alphabet")
        val length = config.getInt("device_key_length")
        return String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] }).chunked(4).joinToString("-")
    }

    private fun JSONObject?.text(key: String) = (this?.opt(key) as? String)?.takeIf { it.isNotBlank() }

    private fun message(text: String) = mapOf("message" to text)

    companion object {
        const val API = "/api/v1/"
        /** The only status this licence server ever answers. */
        private const val STATUS = "expired"
        private val RELEASE = Regex("(\\d+)_(.+)\\.apk")
        private val ROUTES = setOf("devices/register", "devices/identity", "devices/bootstrap", "devices/registration",
            "playlist/source", "playlist/active", "app/latest")

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

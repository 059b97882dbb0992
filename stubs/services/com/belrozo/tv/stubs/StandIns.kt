// The run's helper for the test-side stand-ins (a setting of the run, not of the app): start()
// starts every stand-in server once per JVM, on 127.0.0.1 at ephemeral ports, and routes the
// fixed https hosts the app names (service.example, ipwho.is, photon.komoot.io, api.met.no,
// api.themoviedb.org) to them through a java.net.URLStreamHandlerFactory, so the app's own
// `URL(url).openConnection() as HttpURLConnection` reaches a stand-in over plain http. Any other
// http or https host that is not loopback is refused (an IOException from openConnection, and an
// answering-403 proxy for clients that use the ProxySelector instead), so a run never reaches the
// internet; file:, jar: and other protocols stay with the JDK. The state lives in system
// properties and the servers' threads, so every class loader (each Robolectric sandbox) sees the
// same stand-ins, and start() is safe to call from every test.
package com.belrozo.tv.stubs

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray

/** A device as the backend stand-in has it registered (read-only copy). */
data class RegisteredDevice(
    val installationId: String,
    val deviceIdentifier: String,
    val deviceKey: String,
    val deviceToken: String,
    val appVersion: String?,
    val status: String,
)

object StandIns {
    private const val PREFIX = "belrozo.standins."
    // An interned string is the same object for every class loader of the JVM.
    private val lock: Any = "belrozo.standins.lock".intern()

    /** Starts the stand-ins and the routing if this JVM has not yet; returns this for chaining. */
    @JvmStatic
    fun start(): StandIns {
        synchronized(lock) {
            if (System.getProperty(PREFIX + "started") == null) {
                // Started from a daemon thread, so the servers' dispatcher threads are daemons too
                // and never keep the JVM alive.
                var failure: Throwable? = null
                val starter = Thread({ runCatching { launch() }.onFailure { failure = it } }, "stand-ins-start")
                starter.isDaemon = true
                starter.start()
                starter.join()
                failure?.let { throw IllegalStateException("stand-ins failed to start", it) }
            }
        }
        return this
    }

    /** The Xtream provider stand-in's server URL (the XtreamCredentials server URL). */
    val xtreamServerUrl: String get() = value("xtream.url")
    val xtreamUsername: String get() = value("xtream.username")
    val xtreamPassword: String get() = value("xtream.password")

    /** The M3U playlist served by the M3U stand-in. */
    val m3uUrl: String get() = value("m3u.url")

    /** The TMDB key and token the TMDB stand-in accepts (for TmdbRatings(key)). */
    val tmdbApiKey: String get() = value("tmdb.api_key")
    val tmdbReadAccessToken: String get() = value("tmdb.token")

    /** Where a routed host is served on this machine, e.g. "http://127.0.0.1:40123". */
    fun localUrl(host: String): String {
        start()
        return "http://127.0.0.1:" + (System.getProperty(PREFIX + "route." + host) ?: error("$host is not routed"))
    }

    /** The devices the backend stand-in has registered now. */
    fun registeredDevices(): List<RegisteredDevice> {
        val text = URL(localUrl("service.example") + "/stand-in/devices").openStream().bufferedReader().use { it.readText() }
        return JSONArray(text).objects().map { device ->
            RegisteredDevice(
                device.getString("installation_id"),
                device.getString("device_identifier"),
                device.getString("device_key"),
                device.getString("device_token"),
                device.opt("app_version") as? String,
                device.getString("status"),
            )
        }
    }

    /** The folder the backend stand-in publishes releases from (fresh for each JVM, under target/). */
    val releasesFolder: File get() = File(value("releases"))

    /**
     * Publishes [file] as release [versionCode] / [versionName]: GET app/latest names it from now on
     * (the newest code wins) and app/releases/{code}/download sends it. Returns its SHA-256 (hex).
     */
    fun publishRelease(versionCode: Int, versionName: String, file: ByteArray): String {
        val folder = releasesFolder
        require(versionName.isNotBlank() && '/' !in versionName && '\\' !in versionName) { "bad version name" }
        folder.listFiles().orEmpty().filter { it.name.startsWith("${versionCode}_") }.forEach { it.delete() }
        val temporary = File(folder, ".publishing-$versionCode")
        temporary.writeBytes(file)
        Files.move(temporary.toPath(), File(folder, "${versionCode}_$versionName.apk").toPath(), StandardCopyOption.ATOMIC_MOVE)
        return BackendStandIn.sha256(file)
    }

    /** Removes every published release, so app/latest answers 404 again. */
    fun withdrawReleases() {
        releasesFolder.listFiles().orEmpty().forEach { it.delete() }
    }

    private fun value(key: String): String = start().let { System.getProperty(PREFIX + key) } ?: error("stand-ins: no $key")

    private fun launch() {
        val projectRoot = dataRoot.parentFile.parentFile.parentFile
        val releases = File(projectRoot, "target/stand-ins/releases-${ProcessHandle.current().pid()}")
        releases.deleteRecursively()
        check(releases.mkdirs()) { "cannot make $releases" }
        val backend = BackendStandIn(releases)
        val xtream = XtreamStandIn()
        val m3u = M3uStandIn()
        val tmdb = TmdbStandIn()
        val ports = mapOf(
            "service.example" to backend.server.port,
            "ipwho.is" to IpLocationStandIn().server.port,
            "photon.komoot.io" to PlaceSearchStandIn().server.port,
            "api.met.no" to ForecastStandIn().server.port,
            "api.themoviedb.org" to tmdb.server.port,
        )
        val refuser = serve("refused") { it.sendText(403, "stand-ins: this run does not reach ${it.requestURI}") }
        ports.forEach { (host, port) -> System.setProperty(PREFIX + "route." + host, port.toString()) }
        System.setProperty(PREFIX + "xtream.url", xtream.baseUrl)
        System.setProperty(PREFIX + "xtream.username", xtream.username)
        System.setProperty(PREFIX + "xtream.password", xtream.password)
        System.setProperty(PREFIX + "m3u.url", m3u.baseUrl + "/playlist.m3u")
        System.setProperty(PREFIX + "tmdb.api_key", tmdb.apiKey)
        System.setProperty(PREFIX + "tmdb.token", tmdb.readAccessToken)
        System.setProperty(PREFIX + "releases", releases.path)
        route(ports, refuser.port)
        System.setProperty(PREFIX + "started", "true")
    }

    private fun route(ports: Map<String, Int>, refuserPort: Int) {
        // Made before the factory is set, so it keeps the JDK's own http handler; URLs built with
        // it as context inherit that handler.
        val plainHttp = URL("http://127.0.0.1/")
        val http = RoutingHandler(plainHttp, ports, 80)
        val https = RoutingHandler(plainHttp, ports, 443)
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                when (protocol) {
                    "http" -> http
                    "https" -> https
                    else -> null
                }
            }
        } catch (error: Error) {
            throw IllegalStateException("stand-ins: this JVM already has a URLStreamHandlerFactory", error)
        }
        val refusingProxy = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), refuserPort)))
        val direct = listOf(Proxy.NO_PROXY)
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.scheme in setOf("http", "https") && !isLoopback(uri.host.orEmpty())) refusingProxy else direct

            override fun connectFailed(uri: URI?, address: SocketAddress?, error: IOException?) = Unit
        })
    }

    private fun isLoopback(host: String): Boolean {
        val name = host.lowercase().removePrefix("[").removeSuffix("]")
        return name == "localhost" || name == "::1" || name == "0:0:0:0:0:0:0:1" ||
            Regex("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}").matches(name)
    }

    /** Sends routed hosts to their stand-in and loopback http to the JDK; refuses the rest. */
    private class RoutingHandler(
        private val plainHttp: URL,
        private val ports: Map<String, Int>,
        private val port: Int,
    ) : URLStreamHandler() {
        override fun getDefaultPort(): Int = port

        /**
         * The connection comes from the JDK's plain http handler for the rewritten URL, so even
         * for an https URL it is not an HttpsURLConnection, and a cast to that type throws
         * ClassCastException.
         */
        override fun openConnection(url: URL): URLConnection = target(url).openConnection()

        override fun openConnection(url: URL, proxy: Proxy): URLConnection = target(url).openConnection(proxy)

        private fun target(url: URL): URL {
            val host = url.host.lowercase().trimEnd('.')
            ports[host]?.let { return URL(plainHttp, "http://127.0.0.1:$it${url.file}") }
            if (url.protocol == "http" && isLoopback(host)) return URL(plainHttp, url.toExternalForm())
            throw IOException("stand-ins: ${url.protocol}://$host is outside this run; only the stand-ins on this machine are reached")
        }
    }
}

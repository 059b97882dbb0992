// Stands in for an M3U playlist host (a playlist source given as an M3U URL), at
// http://127.0.0.1:<port>. It serves the playlist files of stubs/services/data/m3u/ by name
// (e.g. /playlist.m3u), with "{base}" in them written as this server's own address, and the
// stream files (a WAV tone made at run time) and logos those playlists name.
package com.belrozo.tv.stubs

import com.sun.net.httpserver.HttpExchange

internal class M3uStandIn {
    private val folder = dataFile("m3u")

    val server = serve("m3u", ::handle)
    val baseUrl = "http://127.0.0.1:${server.port}"

    private fun handle(exchange: HttpExchange) {
        val name = exchange.requestURI.path.trimStart('/')
        val playlists = folder.listFiles { file -> file.name.endsWith(".m3u") || file.name.endsWith(".m3u8") }.orEmpty()
        val playlist = playlists.firstOrNull { it.name == name }
        if (playlist != null) {
            return exchange.sendBytes(200, playlist.readText().replace("{base}", baseUrl).toByteArray(), "audio/x-mpegurl; charset=utf-8")
        }
        // Streams and logos are served only when a playlist names them.
        val named = playlists.any { it.readText().contains("{base}/$name\n") || it.readText().contains("{base}/$name\"") }
        when {
            !named -> exchange.sendText(404, "Not found")
            name.startsWith("streams/") -> exchange.sendFile(Media.wav(60, 330 + (name.hashCode() and 7) * 40), "audio/wav")
            name.startsWith("logos/") -> exchange.sendFile(Media.png(name, 32, 32), "image/png")
            else -> exchange.sendText(404, "Not found")
        }
    }
}

// Plumbing of the test-side stand-ins (not a stand-in itself): starts a JDK HttpServer on
// 127.0.0.1 with an ephemeral port, reads requests and writes answers (JSON through org.json,
// files with byte ranges), and finds the data files the stand-ins ship under stubs/services/data/.
package com.belrozo.tv.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

/** The stand-ins' data folder, relative to the project root (the working directory under Maven). */
internal val dataRoot: File by lazy {
    generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
        .map { File(it, "stubs/services/data") }
        .firstOrNull { it.isDirectory }
        ?: error("stand-ins: stubs/services/data not found from ${System.getProperty("user.dir")}")
}

internal fun dataFile(path: String): File = File(dataRoot, path)

internal fun readData(path: String): JSONObject = JSONObject(dataFile(path).readText())

/** The objects of a JSON array, as a list. */
internal fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

/**
 * Serves [handle] on 127.0.0.1 at an ephemeral port. A failure inside a handler answers 500 with
 * its message; every exchange is closed.
 */
internal fun serve(name: String, handle: (HttpExchange) -> Unit): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50)
    server.createContext("/") { exchange ->
        try {
            handle(exchange)
        } catch (error: Throwable) {
            runCatching { exchange.sendJson(500, mapOf("message" to "stand-in $name: $error")) }
        } finally {
            exchange.close()
        }
    }
    server.executor = Executors.newCachedThreadPool { task ->
        Thread(task, "stand-in-$name").apply { isDaemon = true }
    }
    server.start()
    return server
}

internal val HttpServer.port: Int get() = address.port

/** Query and, for a form POST, body parameters; a name given twice keeps both values. */
internal fun HttpExchange.parameters(): Map<String, List<String>> {
    val form = if (requestMethod == "POST" &&
        requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/x-www-form-urlencoded")
    ) requestBody.bufferedReader().readText() else ""
    return (requestURI.rawQuery.orEmpty().split('&') + form.split('&'))
        .filter { it.isNotEmpty() }
        .map {
            val pieces = it.split('=', limit = 2)
            URLDecoder.decode(pieces[0], "UTF-8") to URLDecoder.decode(pieces.getOrElse(1) { "" }, "UTF-8")
        }
        .groupBy({ it.first }, { it.second })
}

internal fun Map<String, List<String>>.one(name: String): String? = this[name]?.firstOrNull()

internal fun HttpExchange.bodyJson(): JSONObject? =
    requestBody.bufferedReader().readText().takeIf { it.isNotBlank() }
        ?.let { runCatching { JSONObject(it) }.getOrNull() }

/** Sends [value] (maps, lists, org.json values) as JSON. */
internal fun HttpExchange.sendJson(status: Int, value: Any?, headers: Map<String, String> = emptyMap()) =
    sendBytes(status, JSONObject.wrap(value).toString().toByteArray(), "application/json; charset=utf-8", headers)

internal fun HttpExchange.sendText(status: Int, text: String, contentType: String = "text/plain; charset=utf-8") =
    sendBytes(status, text.toByteArray(), contentType)

/** Sends a whole body, gzipped when the client accepts gzip and [gzip] is set. */
internal fun HttpExchange.sendBytes(
    status: Int,
    bytes: ByteArray,
    contentType: String,
    headers: Map<String, String> = emptyMap(),
    gzip: Boolean = false,
) {
    val zipped = gzip && requestHeaders.getFirst("Accept-Encoding").orEmpty().contains("gzip")
    val body = if (zipped) ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray() else bytes
    responseHeaders.add("Content-Type", contentType)
    if (zipped) responseHeaders.add("Content-Encoding", "gzip")
    headers.forEach { (key, value) -> responseHeaders.add(key, value) }
    val empty = requestMethod == "HEAD" || status == 204 || status == 304
    sendResponseHeaders(status, if (empty) -1 else if (body.isEmpty()) -1 else body.size.toLong())
    if (!empty && body.isNotEmpty()) responseBody.use { it.write(body) }
}

/** Sends a file's bytes, answering a single "Range: bytes=a-b" request with 206 as players ask. */
internal fun HttpExchange.sendFile(bytes: ByteArray, contentType: String, headers: Map<String, String> = emptyMap()) {
    responseHeaders.add("Accept-Ranges", "bytes")
    val range = requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
    if (range == null) return sendBytes(200, bytes, contentType, headers)
    val (from, to) = range.destructured
    val first = if (from.isEmpty()) (bytes.size - (to.toLongOrNull() ?: 0)).coerceAtLeast(0) else from.toLong()
    val last = if (from.isEmpty() || to.isEmpty()) bytes.size - 1L else minOf(to.toLong(), bytes.size - 1L)
    if (first >= bytes.size || first > last) {
        responseHeaders.add("Content-Range", "bytes */${bytes.size}")
        return sendBytes(416, ByteArray(0), contentType)
    }
    responseHeaders.add("Content-Range", "bytes $first-$last/${bytes.size}")
    sendBytes(206, bytes.copyOfRange(first.toInt(), last.toInt() + 1), contentType, headers)
}

// Stands in for an Xtream Codes IPTV provider (the playlist source that ProviderCatalog loads), at
// http://127.0.0.1:<port>. Its catalogue is stubs/services/data/xtream/catalog.json. It answers
// player_api.php as such panels do: user_info and server_info when no action is given (exp_date
// counted from the account's valid_days at start), get_live_categories, get_live_streams,
// get_vod_categories, get_vod_streams, get_series_categories, get_series (each with an optional
// category_id), get_series_info (series_id) and get_short_epg (stream_id, limit; titles and
// descriptions Base64 as on real panels, computed around the current time from the channel's
// schedule). It serves stream files at live/, movie/ and series/<username>/<password>/<id>.<ext>
// (a WAV tone made at run time) and the artwork its data names under images/. A wrong username or
// password gets 401 with user_info.auth 0.
package com.belrozo.tv.stubs

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import org.json.JSONObject

internal class XtreamStandIn {
    private val data = readData("xtream/catalog.json")
    private val account = data.getJSONObject("account")
    val username: String = account.getString("username")
    val password: String = account.getString("password")
    private val startedAt = System.currentTimeMillis() / 1000
    private val expiresAt = startedAt + (account.getLong("valid_days") * 86_400)
    private val adultCategories = TYPES.flatMap { type -> data.getJSONObject("categories").getJSONArray(type).objects() }
        .filter { it.optBoolean("adult") }.map { it.getString("id") }.toSet()
    private val live = data.getJSONArray("live").objects()
    private val movies = data.getJSONArray("movies").objects()
    private val series = data.getJSONArray("series").objects()
    private val episodes = series.flatMap { show ->
        show.getJSONArray("seasons").objects()
            .flatMap { season -> season.getJSONArray("episodes").objects().map { Triple(show, season, it) } }
    }
    private val images: Map<String, String> = buildMap {
        live.forEach { put(it.getString("logo"), "logo") }
        movies.forEach { put(it.getString("poster"), "poster"); put(it.getString("backdrop"), "backdrop") }
        series.forEach { show ->
            put(show.getString("cover"), "poster"); put(show.getString("backdrop"), "backdrop")
            show.getJSONArray("seasons").objects().forEach { put(it.getString("cover"), "poster") }
        }
    }

    val server = serve("xtream", ::handle)
    val baseUrl = "http://127.0.0.1:${server.port}"

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val stream = Regex("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)(\\.\\w+)?").matchEntire(path)
        when {
            path == "/player_api.php" -> playerApi(exchange, exchange.parameters())
            stream != null -> {
                val (type, user, pass, id) = stream.destructured
                streamFile(exchange, type, user, pass, id.toLong())
            }
            path.startsWith("/images/") -> image(exchange, path.removePrefix("/images/"))
            else -> exchange.sendJson(404, mapOf("error" to "Not found"))
        }
    }

    private fun signedIn(user: String?, pass: String?) = user == username && pass == password

    private fun playerApi(exchange: HttpExchange, query: Map<String, List<String>>) {
        if (!signedIn(query.one("username"), query.one("password"))) {
            return exchange.sendJson(401, mapOf("user_info" to mapOf("auth" to 0)))
        }
        val category = query.one("category_id")?.takeIf { it.isNotEmpty() }
        val answer: Any? = when (val action = query.one("action")) {
            null, "" -> accountInfo()
            "get_live_categories" -> categories("live")
            "get_vod_categories" -> categories("movies")
            "get_series_categories" -> categories("series")
            "get_live_streams" -> live.filter { category == null || it.getString("category") == category }.map(::liveJson)
            "get_vod_streams" -> movies.filter { category == null || it.getString("category") == category }.map(::movieJson)
            "get_series" -> series.filter { category == null || it.getString("category") == category }.map(::seriesJson)
            "get_series_info" -> seriesInfo(query.one("series_id"))
            "get_short_epg" -> mapOf("epg_listings" to shortEpg(query.one("stream_id"), query.one("limit")?.toIntOrNull() ?: 4))
            else -> return exchange.sendJson(400, mapOf("error" to "Unknown action $action"))
        }
        exchange.sendJson(200, answer)
    }

    private fun accountInfo(): Map<String, Any?> {
        val now = System.currentTimeMillis() / 1000
        // In user_info, active_cons is always "0" and is_trial always "0", whereas a panel reports
        // the connections open at that moment.
        return mapOf(
            "user_info" to mapOf(
                "username" to username,
                "password" to password,
                "message" to "",
                "auth" to 1,
                "status" to if (now >= expiresAt) "Expired" else account.getString("status"),
                "exp_date" to expiresAt.toString(),
                "is_trial" to "0",
                "active_cons" to "0",
                "created_at" to account.getString("created_at"),
                "max_connections" to account.getString("max_connections"),
                "allowed_output_formats" to account.opt("allowed_output_formats"),
            ),
            "server_info" to mapOf(
                "url" to "127.0.0.1",
                "port" to server.port.toString(),
                "https_port" to "",
                "server_protocol" to "http",
                "rtmp_port" to "",
                "timezone" to "UTC",
                "timestamp_now" to now,
                "time_now" to clock(now),
            ),
        )
    }

    private fun categories(type: String) = data.getJSONObject("categories").getJSONArray(type).objects().map {
        mapOf("category_id" to it.getString("id"), "category_name" to it.getString("name"), "parent_id" to 0)
    }

    private fun imageUrl(name: String?) = name?.let { "$baseUrl/images/$it" } ?: ""

    private fun adult(item: JSONObject) = if (item.getString("category") in adultCategories) "1" else "0"

    private fun liveJson(channel: JSONObject) = mapOf(
        "num" to live.indexOf(channel) + 1,
        "name" to channel.getString("name"),
        "stream_type" to "live",
        "stream_id" to channel.getLong("id"),
        "stream_icon" to imageUrl(channel.getString("logo")),
        "epg_channel_id" to channel.opt("epg")?.let { "live-${channel.getString("id")}" },
        "added" to channel.getString("added"),
        "is_adult" to adult(channel),
        "category_id" to channel.getString("category"),
        "category_ids" to listOf(channel.getString("category").toLong()),
        "custom_sid" to "",
        "tv_archive" to 0,
        "direct_source" to "",
        "tv_archive_duration" to 0,
    )

    private fun movieJson(movie: JSONObject) = mapOf(
        "num" to movies.indexOf(movie) + 1,
        "name" to movie.getString("name"),
        "stream_type" to "movie",
        "stream_id" to movie.getLong("id"),
        "stream_icon" to imageUrl(movie.getString("poster")),
        "rating" to movie.getString("rating"),
        "rating_5based" to (movie.getString("rating").toDoubleOrNull()?.div(2) ?: 0.0),
        "genre" to movie.getString("genre"),
        "plot" to movie.getString("plot"),
        "backdrop_path" to listOf(imageUrl(movie.getString("backdrop"))),
        "added" to movie.getString("added"),
        "is_adult" to adult(movie),
        "category_id" to movie.getString("category"),
        "category_ids" to listOf(movie.getString("category").toLong()),
        "container_extension" to movie.getString("extension"),
        "custom_sid" to "",
        "direct_source" to "",
    )

    private fun seriesJson(show: JSONObject) = seriesInfoJson(show) + mapOf(
        "num" to series.indexOf(show) + 1,
        "series_id" to show.getLong("id"),
        "is_adult" to adult(show),
        "category_ids" to listOf(show.getString("category").toLong()),
    )

    private fun seriesInfoJson(show: JSONObject) = mapOf(
        "name" to show.getString("name"),
        "cover" to imageUrl(show.getString("cover")),
        "plot" to show.getString("plot"),
        "cast" to "",
        "director" to "",
        "genre" to show.getString("genre"),
        "releaseDate" to releaseDate(show.getString("name")),
        "release_date" to releaseDate(show.getString("name")),
        "last_modified" to show.getString("last_modified"),
        "rating" to show.getString("rating"),
        "rating_5based" to (show.getString("rating").toDoubleOrNull()?.div(2) ?: 0.0),
        "backdrop_path" to listOf(imageUrl(show.getString("backdrop"))),
        "youtube_trailer" to "",
        "episode_run_time" to "1",
        "category_id" to show.getString("category"),
    )

    private fun releaseDate(name: String?) = Regex("\\((\\d{4})\\)").find(name.orEmpty())?.let { "${it.groupValues[1]}-01-01" } ?: ""

    private fun seriesInfo(id: String?): Map<String, Any?> {
        val show = series.firstOrNull { it.getString("id") == id }
            ?: return mapOf("seasons" to emptyList<Any>(), "info" to emptyMap<String, Any>(), "episodes" to emptyList<Any>())
        val seasons = show.getJSONArray("seasons").objects()
        return mapOf(
            "seasons" to seasons.map {
                mapOf(
                    "air_date" to "",
                    "episode_count" to it.getJSONArray("episodes").length(),
                    "id" to show.getLong("id") * 100 + it.getLong("number"),
                    "name" to it.getString("name"),
                    "overview" to "",
                    "season_number" to it.getLong("number"),
                    "cover" to imageUrl(it.getString("cover")),
                    "cover_big" to imageUrl(it.getString("cover")),
                )
            },
            "info" to seriesInfoJson(show),
            "episodes" to seasons.associate { season ->
                season.getString("number") to season.getJSONArray("episodes").objects().mapIndexed { index, episode ->
                    val number = index + 1
                    mapOf(
                        "id" to episode.getString("id"),
                        "episode_num" to number,
                        "title" to "%s - S%02dE%02d - %s".format(
                            show.getString("name"), season.getInt("number"), number, episode.getString("title")),
                        "container_extension" to episode.getString("extension"),
                        "info" to mapOf(
                            "movie_image" to imageUrl(season.getString("cover")),
                            "plot" to episode.getString("plot"),
                            "duration_secs" to episode.getLong("seconds"),
                            "duration" to "00:00:%02d".format(episode.getInt("seconds")),
                        ),
                        "custom_sid" to "",
                        "added" to show.getString("last_modified"),
                        "season" to season.getLong("number"),
                        "direct_source" to "",
                    )
                }
            },
        )
    }

    /** The channel's schedule repeats its programmes in fixed slots; the listing starts at the current one. */
    private fun shortEpg(streamId: String?, limit: Int): List<Map<String, Any?>> {
        val channel = live.firstOrNull { it.getString("id") == streamId } ?: return emptyList()
        val schedule = channel.opt("epg")?.let { data.getJSONObject("schedules").getJSONObject(it as String) } ?: return emptyList()
        val programmes = schedule.getJSONArray("programmes").objects()
        val slot = schedule.getLong("slot_minutes") * 60
        val first = System.currentTimeMillis() / 1000 / slot
        val id = channel.getLong("id")
        return (0 until limit.coerceIn(1, 50)).map { offset ->
            val index = first + offset
            val programme = programmes[((index + id) % programmes.size).toInt()]
            val start = index * slot
            mapOf(
                "id" to "${id}${index}",
                "epg_id" to id.toString(),
                "title" to base64(programme.getString("title")),
                "lang" to "nl",
                "start" to clock(start),
                "end" to clock(start + slot),
                "description" to base64(programme.opt("description") as? String),
                "channel_id" to "live-$id",
                "start_timestamp" to start.toString(),
                "stop_timestamp" to (start + slot).toString(),
            )
        }
    }

    private fun streamFile(exchange: HttpExchange, type: String, user: String, pass: String, id: Long) {
        // Only the username and password are checked, so a stream is served after exp_date has
        // passed and to any number of clients at once, while a panel turns away expired accounts
        // and enforces max_connections.
        if (!signedIn(user, pass)) return exchange.sendJson(401, mapOf("user_info" to mapOf("auth" to 0)))
        val seconds = when (type) {
            "live" -> live.firstOrNull { it.getLong("id") == id }?.let { data.getJSONObject("media").getInt("live_seconds") }
            "movie" -> movies.firstOrNull { it.getLong("id") == id }?.getInt("seconds")
            else -> episodes.firstOrNull { it.third.getLong("id") == id }?.third?.getInt("seconds")
        } ?: return exchange.sendJson(404, mapOf("error" to "No $type stream $id"))
        // Whatever extension the URL names, the reply is always a WAV tone lasting the item's
        // seconds (the channel setting for live), with a second argument of 220 + (id % 20) * 20,
        // so 560 for id 37, in place of the video a panel would deliver.
        exchange.sendFile(Media.wav(seconds, 220 + (id % 20).toInt() * 20), "audio/wav")
    }

    private fun image(exchange: HttpExchange, name: String) {
        val kind = images[name] ?: return exchange.sendJson(404, mapOf("error" to "No image $name"))
        val size = data.getJSONObject("media").getJSONObject("image_sizes").getJSONArray(kind)
        exchange.sendFile(Media.png(name, size.getInt(0), size.getInt(1)), "image/png")
    }

    private fun base64(text: String?) = Base64.getEncoder().encodeToString(text.orEmpty().toByteArray())

    private fun clock(seconds: Long) = FORMAT.format(Instant.ofEpochSecond(seconds))

    private companion object {
        val TYPES = listOf("live", "movies", "series")
        val FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)
    }
}

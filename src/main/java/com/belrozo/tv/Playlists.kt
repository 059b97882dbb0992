package com.belrozo.tv

import org.json.JSONObject

/**
 * Throws JSONException for missing required keys and IllegalArgumentException when a require check
 * fails.
 */
fun parsePlaylistResponse(json: JSONObject): PlaylistResponse {
    val playlistJson = json.getJSONObject("playlist")
    val sourceJson = json.getJSONObject("source")
    // optString gives "" for a missing id and "null" for a JSON null, so both are rejected.
    val id = playlistJson.optString("id")
        .also { require(it.isNotBlank() && it != "null") }
    // The `playlist` block supplies the id, name and version of the current source.
    val source = PlaylistSource(
        playlistJson.getString("name"),
        playlistJson.getLong("version"),
        sourceJson.getString("url"),
        sourceJson.optJSONObject("xtream")?.let {
            // Trailing slashes are stripped, e.g. "host//" becomes "host".
            XtreamCredentials(it.getString("server_url").trimEnd('/'), it.getString("username"), it.getString("password"))
        },
        id,
    )
    val current = PlaylistChoice(id, source.name, source.version)
    // Without a `playlists` array the current playlist is the only choice and switching is off.
    if (!json.has("playlists")) return PlaylistResponse(source, listOf(current), false)
    val array = json.getJSONArray("playlists")
    val playlists = (0 until array.length()).map { index ->
        val item = array.getJSONObject(index)
        PlaylistChoice(item.optString("id"), item.getString("name"), item.getLong("version"))
    }
    // Ids must be present and unique, and the current playlist must appear unchanged among them.
    require(playlists.all { it.id.isNotBlank() && it.id != "null" })
    require(playlists.map { it.id }.distinct().size == playlists.size)
    require(playlists.any { it == current })
    return PlaylistResponse(source, playlists, true)
}

// True when this source has the bootstrap's assigned version and, if one is given, its playlist id.
fun PlaylistSource?.matchesAssignment(bootstrap: Bootstrap) =
    this?.let {
        // A null receiver never matches.
        it.version == bootstrap.playlistVersion &&
            (bootstrap.playlistId == null || it.id == bootstrap.playlistId)
    } == true

@JvmName("matchesAssignmentOf")
fun matchesAssignment(source: PlaylistSource?, bootstrap: Bootstrap) = source.matchesAssignment(bootstrap)

// Clears playlist-specific content.
fun TvState.withoutPlaylistContent() = copy(
    catalog = null,
    selectedCategoryId = null,
    items = emptyList(),
    selectedContentType = null,
    selected = null,
    playEpisode = null,
    seriesDetails = null,
    selectedSeason = null,
    query = "",
    libraryFilter = LibraryFilter.ALL,
    epg = null,
    itemPage = 0,
    hasMoreItems = false,
    fullScreen = false,
    itemsLoading = false,
)

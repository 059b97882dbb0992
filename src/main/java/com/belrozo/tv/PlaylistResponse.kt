/*
 * Bundles the current source, the selectable playlists and whether switching is allowed.
 */
package com.belrozo.tv

data class PlaylistResponse(
    val source: PlaylistSource,
    val playlists: List<PlaylistChoice>,
    val canSwitch: Boolean,
)

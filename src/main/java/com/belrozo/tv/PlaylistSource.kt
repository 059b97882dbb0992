/*
 * Locates a playlist by URL, with optional Xtream credentials and id.
 */
package com.belrozo.tv

data class PlaylistSource(
    val name: String,
    val version: Long,
    val url: String,
    val xtream: XtreamCredentials?,
    val id: String? = null,
)

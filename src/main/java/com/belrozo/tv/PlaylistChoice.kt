/*
 * Describes one selectable playlist; data-class equality compares its id, name and version.
 */
package com.belrozo.tv

data class PlaylistChoice(
    val id: String,
    val name: String,
    val version: Long,
)

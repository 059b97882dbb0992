/*
 * Immutable catalog entry holding display metadata, an adult flag, an optional stream URL and an
 * optional addedAt value.
 */
package com.belrozo.tv

data class CatalogItem(
    val id: String,
    val providerId: String,
    val type: String,
    val position: Int,
    val name: String,
    val artworkUrl: String?,
    val backdropUrl: String?,
    val rating: Double?,
    val genre: String?,
    val description: String?,
    val isAdult: Boolean,
    val streamUrl: String?,
    val addedAt: Long? = null
)

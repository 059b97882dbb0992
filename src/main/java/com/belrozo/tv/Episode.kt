package com.belrozo.tv

/** One playable episode. */
data class Episode(
    val id: String,
    val number: Int,
    val title: String,
    val streamUrl: String,
)

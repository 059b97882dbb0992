package com.belrozo.tv

/** A series' seasons and, per season number, its episodes. */
data class SeriesDetails(val seasons: List<Season>, val episodes: Map<Int, List<Episode>>)

/*
 * Splits a name into a search title and year: a two- or three-letter prefix before |, : or -,
 * bracketed text and 19xx/20xx years are removed, and the first such year is returned.
 */
@file:JvmName("TmdbRatingsKt")

package com.belrozo.tv

// "EN: The Promised Land (2023)" → query "The Promised Land", year "2023"
private val prefix = Regex("^\\s*[A-Za-z]{2,3}\\s*[|:\\-]\\s*")
private val noise = Regex("[\\[(][^\\])]*[\\])]")
private val yearRegex = Regex("\\b(19|20)\\d{2}\\b")

fun tmdbQuery(name: String): Pair<String, String?> {
    val year = yearRegex.find(name)?.value
    val cleaned = name.replace(prefix, "").replace(noise, " ").replace(yearRegex, " ")
    return cleaned.replace(Regex("\\s+"), " ").trim() to year
}

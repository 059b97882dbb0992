/*
 * Reads an Extended M3U playlist line by line and turns each #EXTINF record followed by an HTTP(S)
 * URL into an M3uEntry. The latest #EXTINF stays pending until the next non-comment line consumes
 * or discards it. A running category group, set by header-like entries without group-title,
 * applies to later live channels. Entries lacking group-title get a group derived from the URL's
 * content type and, for movies or series, a language tag in the name.
 */
package com.belrozo.tv

import java.io.BufferedReader
import java.net.URI

object M3uParser {
    private const val BYTE_ORDER_MARK = '\uFEFF'
    private val hashHeader = Regex("")
    private val pipeHeader = Regex("")
    private val headerTrim = Regex("")
    private val languageTag = Regex("")

    fun parse(reader: BufferedReader): List<M3uEntry> {
        val entries = mutableListOf<M3uEntry>()
        // The first line is checked and skipped; the flag stays true only when the reader yields
        // no lines, which is rejected after the loop.
        var isFirstLine = true
        // A later #EXTINF before any URL replaces this, so only the last one before a URL counts.
        var pendingMetadata: Metadata? = null
        // Persists across entries and is used only for live entries without their own group-title.
        var currentCategoryGroup: String? = null

        for (rawLine in reader.lineSequence()) {
            val line = rawLine.trim()
            if (isFirstLine) {
                require(line.trimStart(BYTE_ORDER_MARK).startsWith("")) {
                    "Het bestand is geen geldige Extended M3U-playlist."
                }
                isFirstLine = false
                continue
            }
            when {
                line.startsWith("#EXTINF:") -> pendingMetadata = metadata(line)
                pendingMetadata != null && line.isNotEmpty() && !line.startsWith("#") && isHttpUrl(line) -> {
                    // An entry without group-title whose name looks like a header only sets the group for following live channels
                    val categoryHeader = categoryHeader(pendingMetadata.name)
                    if (categoryHeader != null && pendingMetadata.groupName == null) {
                        currentCategoryGroup = categoryHeader
                    } else {
                        val contentType = contentType(line)
                        // A group-title always wins; otherwise live entries take the current
                        // header or "Live TV", while movies and series get a vodGroup name.
                        val group = pendingMetadata.groupName
                            ?: if (contentType == "live") currentCategoryGroup ?: defaultGroup(contentType)
                            else vodGroup(pendingMetadata.name, contentType)
                        // For example, a live channel under a header gets false, but one before
                        // any header gets true.
                        val generatedGroup = pendingMetadata.groupName == null &&
                            (contentType != "live" || currentCategoryGroup == null)
                        val language = if (generatedGroup && contentType != "live") {
                            languageTag.find(pendingMetadata.name)?.groupValues?.get(1)
                        } else {
                            null
                        }
                        entries += M3uEntry(
                            pendingMetadata.name,
                            pendingMetadata.logoUrl,
                            group,
                            contentType,
                            line,
                            generatedGroup,
                            language,
                        )
                    }
                    // Cleared so a second URL without a new #EXTINF is ignored.
                    pendingMetadata = null
                }
                // Any other non-comment line drops the pending metadata, so a later URL is not
                // paired with it.
                pendingMetadata != null && line.isNotEmpty() && !line.startsWith("#") -> pendingMetadata = null
            }
        }

        require(!isFirstLine) { "Het bestand is geen geldige Extended M3U-playlist." }
        // A playlist holding only category headers also fails here.
        require(entries.isNotEmpty()) { "De playlist bevat geen afspeelbare HTTP(S)-kanalen." }
        return entries
    }

    /**
     * Any type other than movies or series, including live, maps to "Live TV".
     */
    fun defaultGroup(type: String) = when (type) {
        "movies" -> "Films"
        "series" -> "Series"
        else -> "Live TV"
    }

    private fun metadata(line: String): Metadata {
        // The title is the text after the last comma, so "#EXTINF:-1,News, Sports" yields
        // "Sports".
        val comma = line.lastIndexOf(',')
        val title = if (comma >= 0) line.substring(comma + 1).trim() else ""
        val name = title.ifEmpty { attribute(line, "") ?: "" }
        return Metadata(
            name = name,
            logoUrl = attribute(line, ""),
            groupName = attribute(line, "group-title"),
        )
    }

    /**
     * A new case-insensitive regex is built per call; an empty captured value is returned as null.
     */
    private fun attribute(line: String, key: String): String? =
        Regex(Regex.escape(key) + "", RegexOption.IGNORE_CASE)
            .find(line)
            ?.groupValues
            ?.get(1)
            ?.takeIf { it.isNotEmpty() }

    /**
     * Returns null unless the name matches one of the header patterns, and also null when nothing
     * remains after cleanup.
     */
    private fun categoryHeader(name: String): String? {
        if (!hashHeader.matches(name) && !pipeHeader.matches(name)) return null
        return headerTrim.replace(name, "").trim().replace(Regex(""), " ").takeIf { it.isNotEmpty() }
    }

    private fun contentType(url: String): String {
        // A malformed URL or missing path becomes empty and so counts as live; lowercasing lets
        // "/Movie/" match.
        val path = runCatching { URI(url).path }.getOrNull().orEmpty().lowercase()
        return when {
            path.contains("/movie/") -> "movies"
            path.contains("/series/") -> "series"
            else -> "live"
        }
    }

    private fun vodGroup(name: String, contentType: String): String {
        val language = languageTag.find(name)?.groupValues?.get(1)
        val category = defaultGroup(contentType)
        // If the tag yields "NL" for a movie, the group is "NL Films"; without a tag it is
        // "Films".
        return language?.let { "$it $category" } ?: category
    }

    private fun isHttpUrl(line: String): Boolean {
        val uri = runCatching { URI(line) }.getOrNull() ?: return false
        return uri.scheme?.lowercase() in setOf("http", "https") && !uri.host.isNullOrEmpty()
    }

    /**
     * A null groupName means no usable group-title, which triggers header handling and generated
     * groups.
     */
    private data class Metadata(val name: String, val logoUrl: String?, val groupName: String?)
}

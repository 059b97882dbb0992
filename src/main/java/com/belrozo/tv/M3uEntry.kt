/*
 * Holds one playable playlist entry, including whether its group was generated and any detected
 * language.
 */
package com.belrozo.tv

data class M3uEntry(
    val name: String,
    val logoUrl: String?,
    val groupName: String,
    val contentType: String,
    val streamUrl: String,
    val generatedGroup: Boolean = false,
    val groupLanguage: String? = null,
)

/*
 * Immutable category record with nullable id, type, name and total count.
 */
package com.belrozo.tv

data class Category(
    val id: String?,
    val type: String,
    val name: String,
    val total: Int,
    val generatedLabel: Boolean = false,
    val languagePrefix: String? = null
)

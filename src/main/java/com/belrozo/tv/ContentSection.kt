/*
 * Immutable content section record with type, total and loading flag.
 */
package com.belrozo.tv

data class ContentSection(
    val type: String,
    val total: Int,
    val loading: Boolean = false
)

/*
 * Immutable named, versioned catalog holding lists of content sections and categories.
 */
package com.belrozo.tv

data class Catalog(
    val name: String,
    val version: Long,
    val sections: List<ContentSection>,
    val categories: List<Category>,
)

package com.belrozo.tv

/** One page of a list, plus whether more pages exist. */
data class ItemPage(
    val items: List<CatalogItem>,
    val page: Int,
    val hasMore: Boolean,
)

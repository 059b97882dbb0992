package com.belrozo.tv

/** Loads one type, wrapping any failure in its Result. */
internal suspend fun ProviderCatalog.loadTypeResult(
    type: String, credentials: XtreamCredentials,
): Pair<String, Result<Pair<List<Category>, List<ProviderCatalog.Entry>>>> =
    type to runCatching { loadXtream(credentials, type) }

package com.belrozo.tv

import kotlinx.coroutines.CancellationException

/** Loads one type, wrapping any failure but cancellation in its Result. */
internal suspend fun ProviderCatalog.loadTypeResult(
    type: String, credentials: XtreamCredentials,
): Pair<String, Result<Pair<List<Category>, List<ProviderCatalog.Entry>>>> =
    type to runCatching { loadXtream(credentials, type) }.onFailure { if (it is CancellationException) throw it }

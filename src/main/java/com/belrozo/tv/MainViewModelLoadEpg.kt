package com.belrozo.tv

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal suspend fun MainViewModel.loadEpg(generation: Int, item: CatalogItem) {
    // A failed fetch yields an empty EPG instead of throwing.
    val events = runCatching { provider.epg(item) }.getOrDefault(emptyList())
    // Discard results from a cancelled load or an outdated catalog.
    if (!currentCoroutineContext().isActive || generation != catalogGeneration) return
    // The EPG is applied only if that item is still selected.
    if (mutableState.value.selected?.id == item.id) mutableState.value = mutableState.value.copy(epg = events)
}

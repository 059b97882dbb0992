/*
 * Moves the live-channel selection one step either way, wrapping at both ends, and grows the
 * loaded pages so the new channel is shown.
 */
package com.belrozo.tv

internal fun TvState.withAdjacentLiveChannel(
    channels: List<CatalogItem>,
    direction: Int,
    pageSize: Int
): TvState {
    if (selectedContentType != "live" || channels.isEmpty() || direction !in listOf(-1, 1)) return this
    val currentIndex = channels.indexOfFirst { it.id == selected?.id }
    val nextIndex = if (currentIndex < 0) {
        if (direction > 0) 0 else channels.lastIndex
    } else {
        (currentIndex + direction + channels.size) % channels.size
    }
    val nextChannel = channels[nextIndex]
    if (nextChannel.id == selected?.id) return this
    // Pages never shrink: with pageSize 20, index 45 needs page 3, so items becomes the first 60
    // channels.
    val nextPage = maxOf(itemPage, (nextIndex / pageSize) + 1)
    val pageChannels = channels.take(nextPage * pageSize)
    return copy(
        selected = nextChannel,
        itemPage = nextPage,
        items = pageChannels,
        hasMoreItems = pageChannels.size < channels.size,
        epg = null
    )
}

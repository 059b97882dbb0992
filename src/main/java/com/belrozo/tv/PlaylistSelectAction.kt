/*
 * Click callback that passes the playlist id to select only when the playlist is not already
 * active. Clicking the active playlist does nothing.
 */
package com.belrozo.tv

internal class PlaylistSelectAction(
    private val active: Boolean,
    private val select: (String) -> Unit,
    private val playlist: PlaylistChoice
) : () -> Unit {
    override fun invoke() {
                                        if (!active) select(playlist.id)
                                    }
}

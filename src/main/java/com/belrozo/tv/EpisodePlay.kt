/*
 * Binds one episode to a no-argument callback that passes it to the view model's playEpisode.
 */
package com.belrozo.tv

internal class EpisodePlay(
    private val model: MainViewModel,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke() = model.playEpisode(episode)
}

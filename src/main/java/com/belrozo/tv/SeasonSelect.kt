/*
 * Binds one season to a no-argument callback that selects it by number in the view model.
 */
package com.belrozo.tv

internal class SeasonSelect(
    private val model: MainViewModel,
    private val season: Season,
) : () -> Unit {
    override fun invoke() = model.selectSeason(season.number)
}

/*
 * Forwards the given place to the repository's suspending choose call.
 */
package com.belrozo.tv

internal suspend fun weatherPaneChoosePlace(repository: WeatherRepository, place: WeatherPlace) {
    repository.choose(place)
}

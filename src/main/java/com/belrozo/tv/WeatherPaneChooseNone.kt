/*
 * Asks the repository to choose no place by passing null.
 */
package com.belrozo.tv

internal suspend fun weatherPaneChooseNone(repository: WeatherRepository) {
    repository.choose(null)
}

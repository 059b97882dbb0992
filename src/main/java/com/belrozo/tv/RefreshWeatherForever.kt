package com.belrozo.tv

import kotlinx.coroutines.delay

// Refreshes once right away, then every minute until the coroutine is cancelled.
internal suspend fun refreshWeatherForever(repository: WeatherRepository) {
    repository.refresh()
    while (true) {
        // 60 * 1000 ms is one minute, and delay ends the loop on cancellation.
        delay(60 * 1000L)
        repository.refresh()
    }
}

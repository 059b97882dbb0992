/*
 * Holds app-wide singletons: each helper, including the API client bound to the build's base URL,
 * is created on first access and then reused.
 */
package com.belrozo.tv

import android.app.Application

class BelrozoApplication : Application() {
    internal val store: DeviceStore by lazy { DeviceStore(this) }
    val api: BelrozoApi by lazy { BelrozoApi(BuildConfig.API_BASE_URL) }
    internal val weather: WeatherRepository by lazy { WeatherRepository(this) }
    internal val tmdbRatings: TmdbRatings by lazy { TmdbRatings() }
    internal val playbackHistory: PlaybackHistory by lazy { PlaybackHistory(this) }
}

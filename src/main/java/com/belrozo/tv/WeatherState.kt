/*
 * Immutable weather snapshot whose defaults give an empty, non-loading state without error.
 */
package com.belrozo.tv

data class WeatherState(
    val place: WeatherPlace? = null,
    val reading: WeatherReading? = null,
    val automatic: Boolean = true,
    val loading: Boolean = false,
    val error: Int? = null,
)

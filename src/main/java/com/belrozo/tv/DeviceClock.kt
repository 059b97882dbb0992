package com.belrozo.tv

/**
 * All four values are kept as strings rather than a timestamp.
 */
data class DeviceClock(
    val time: String,
    val date: String,
    val zone: String,
    val zoneId: String
)

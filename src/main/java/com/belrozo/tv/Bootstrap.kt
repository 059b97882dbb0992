/*
 * Immutable status record with optional device, trial, portal, price, demo and playlist fields and
 * a required poll delay in seconds.
 */
package com.belrozo.tv

data class Bootstrap(
    val status: String,
    val deviceIdentifier: String?,
    val deviceKey: String?,
    val trialEndsAt: String?,
    val portalUrl: String?,
    val lifetimePrice: String?,
    val demoStreamUrl: String?,
    val playlistVersion: Long?,
    val pollAfterSeconds: Long,
    val playlistId: String? = null,
    val playlistsVersion: String? = null,
)

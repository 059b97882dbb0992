/*
 * Parsed subscription: expiry in epoch milliseconds, no-end-date and expired flags.
 */
package com.belrozo.tv

data class SubscriptionInfo(
    val expiresAt: Long? = null,
    val noEndDate: Boolean = false,
    val expired: Boolean = false
)

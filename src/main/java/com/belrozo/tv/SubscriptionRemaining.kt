/*
 * Output of remaining(): days is set only for DAYS, otherwise 0.
 */
package com.belrozo.tv

data class SubscriptionRemaining(
    val status: SubscriptionStatus,
    val days: Long = 0
)

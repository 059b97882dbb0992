/*
 * remaining() checks EXPIRED first, then LAST_DAY, DAYS, NO_END_DATE, UNKNOWN.
 */
package com.belrozo.tv

enum class SubscriptionStatus {
    UNKNOWN,
    NO_END_DATE,
    EXPIRED,
    LAST_DAY,
    DAYS
}

/*
 * Reads user_info JSON into a SubscriptionInfo and turns it into a SubscriptionRemaining status.
 * It also derives Xtream credentials for a playlist source. parseSubscription stores expiry in
 * epoch milliseconds, so now passed to remaining must also be in milliseconds.
 */
package com.belrozo.tv

import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

private val httpSchemes = listOf("http", "https")

fun SubscriptionInfo.remaining(now: Long): SubscriptionRemaining {
    // The server's expired flag wins even when a future expiry is present.
    if (expired || expiresAt != null && expiresAt <= now) {
        return SubscriptionRemaining(SubscriptionStatus.EXPIRED)
    }
    if (expiresAt != null) {
        val delta = expiresAt - now
        // Under one full day left counts as LAST_DAY rather than zero days.
        return if (delta < 86_400_000L) {
            SubscriptionRemaining(SubscriptionStatus.LAST_DAY)
        } else {
            // Rounds up: 1.5 days (129,600,000 ms) gives 215,999,999 / 86,400,000 = 2.
            SubscriptionRemaining(SubscriptionStatus.DAYS, (delta + 86_399_999L) / 86_400_000L)
        }
    }
    return when {
        noEndDate -> SubscriptionRemaining(SubscriptionStatus.NO_END_DATE)
        else -> SubscriptionRemaining(SubscriptionStatus.UNKNOWN)
    }
}

fun parseSubscription(json: JSONObject): SubscriptionInfo {
    val userInfo = json.optJSONObject("user_info") ?: return SubscriptionInfo()
    // Unauthenticated or missing user_info yields an all-default info, which remaining reports as
    // UNKNOWN.
    if (userInfo.optString("auth") != "1") return SubscriptionInfo()
    val expired = userInfo.optString("status").equals("Expired", ignoreCase = true)
    if (!userInfo.has("exp_date")) return SubscriptionInfo(expired = expired)
    // A present but null exp_date means no end date.
    if (userInfo.isNull("exp_date")) return SubscriptionInfo(noEndDate = true, expired = expired)
    val raw = userInfo.optString("exp_date")
    // Only plain digit strings from 1 to below 253,402,300,800 seconds are kept; anything else
    // leaves expiresAt null.
    val seconds = if (raw.matches(Regex("[0-9]+"))) {
        raw.toLongOrNull()?.takeIf { it in 1L until 253_402_300_800L }
    } else {
        null
    }
    return SubscriptionInfo(seconds?.times(1000), false, expired)
}

fun PlaylistSource.subscriptionCredentials(): XtreamCredentials? {
    // Stored credentials take priority over parsing the URL.
    xtream?.let { return it }
    // Any exception while parsing the URL or decoding becomes null through getOrNull.
    return runCatching {
        val uri = URI(url)
        // Needs an http or https URL with a host and no user info in the authority.
        if (uri.scheme !in httpSchemes || uri.host == null || uri.rawUserInfo != null) {
            return null
        }
        if (!uri.rawPath.endsWith("")) return null
        val params = uri.rawQuery?.split(*charArrayOf())
            ?.associate {
                val pieces = it.split(*charArrayOf(), limit = 2)
                URLDecoder.decode(pieces[0], "UTF-8") to
                    URLDecoder.decode(pieces.getOrElse(1) { "" }, "UTF-8")
            } ?: return null
        val username = params["username"]?.takeIf(String::isNotBlank) ?: return null
        val password = params["password"]?.takeIf(String::isNotBlank) ?: return null
        val publicPath = uri.rawPath.removeSuffix("")
        val base = "${uri.scheme}://${uri.rawAuthority}${publicPath}"
        XtreamCredentials(base, username, password)
    }.getOrNull()
}

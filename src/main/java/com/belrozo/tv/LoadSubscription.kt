package com.belrozo.tv

import org.json.JSONObject

/** Fetches Xtream account info; an empty SubscriptionInfo when the source has no Xtream credentials. */
internal suspend fun ProviderCatalog.loadSubscription(source: PlaylistSource): SubscriptionInfo {
  val credentials = source.subscriptionCredentials() ?: return SubscriptionInfo()
  val body = open(apiUrl(credentials, null)).bufferedReader().use { it.readText() }
  // Malformed JSON makes the JSONObject constructor throw JSONException.
  return parseSubscription(JSONObject(body))
}

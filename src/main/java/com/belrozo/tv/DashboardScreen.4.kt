package com.belrozo.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun DashboardCredentials(
    state: TvState,
    colors: BelrozoColors
) {
    Column(
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A null or blank value shows as a dash.
        Text(
            text = stringResource(R.string.mac_address) + ": " + (state.deviceIdentifier?.takeIf { it.isNotBlank() } ?: "—"),
            color = colors.secondary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Text(
            text = stringResource(R.string.device_key) + ": " + (state.deviceKey?.takeIf { it.isNotBlank() } ?: "—"),
            color = colors.secondary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}

@Composable
internal fun DashboardStatus(
    state: TvState,
    colors: BelrozoColors,
    modifier: Modifier = Modifier,
) {
    val clock = rememberDeviceClock()
    val subscription = state.subscription
    // Keyed on the clock as well as the subscription because the current time is read inside.
    // Without the clock key, the remaining time would stay frozen until the subscription changed.
    val remaining = remember(subscription, clock) {
        state.subscription?.let { it.remaining(System.currentTimeMillis()) }
    }
    // A null status means no subscription has been loaded yet, so "checking" is shown.
    val subscriptionLabel = when (remaining?.status) {
        null -> stringResource(R.string.subscription_checking)
        SubscriptionStatus.UNKNOWN -> stringResource(R.string.subscription_unknown)
        SubscriptionStatus.NO_END_DATE -> stringResource(R.string.subscription_no_end)
        SubscriptionStatus.EXPIRED -> stringResource(R.string.subscription_expired)
        SubscriptionStatus.LAST_DAY -> stringResource(R.string.subscription_last_day)
        SubscriptionStatus.DAYS -> if (remaining.days == 1L) {
            stringResource(R.string.subscription_one_day)
        } else {
            stringResource(R.string.subscription_days, remaining.days)
        }
    }
    // Branch order sets precedence: an error outranks a full reload, which outranks per-section
    // loading.
    val catalogLabel = when {
        state.error != null -> stringResource(R.string.partial_load_error)
        state.loading -> stringResource(R.string.playlist_updating)
        // A null catalog makes this null rather than false, hence the == true comparison.
        state.catalog?.sections?.any { it.loading } == true -> stringResource(R.string.library_loading)
        else -> stringResource(R.string.playlist_connected)
    }
    // A polite live region lets accessibility services announce status changes without
    // interrupting speech.
    Text(
        text = catalogLabel + " · " + subscriptionLabel,
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = colors.secondary,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )
}

/*
 * Formats the current time, date and UTC offset for a locale, and keeps a Compose state of that
 * clock up to date. deviceClock formats one given instant. rememberDeviceClock calls it with the
 * system time, the default zone, the configured locale and the 12/24-hour setting. It runs it
 * again on tick, time, zone and locale broadcasts and on lifecycle resume. The receiver and
 * observer are added together and removed together when the effect is disposed or its keys change.
 */
package com.belrozo.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

data class DeviceClock(
    val time: String,
    val date: String,
    val zone: String,
    val zoneId: String
)

internal fun deviceClock(now: Long, zone: TimeZone, locale: Locale, use24Hour: Boolean): DeviceClock {
    val date = Date(now)
    /**
     * The offset is for this instant, so daylight saving is counted, and it is in whole minutes:
     * for example, −19,800,000 ms gives −330.
     */
    val offset = zone.getOffset(now) / 60_000
    val sign = if (offset < 0) "−" else "+"
    /**
     * Locale.ROOT keeps the digits ASCII, so −330 minutes prints as UTC−05:30.
     */
    val utc = String.format(Locale.ROOT, "UTC%s%02d:%02d", sign, abs(offset) / 60, abs(offset) % 60)
    /**
     * Each call builds its own formatter and sets it to the given zone, not the JVM default.
     */
    fun text(pattern: String) = SimpleDateFormat(pattern, locale)
        .apply { timeZone = zone }
        .format(date)
    return DeviceClock(
        time = text(if (use24Hour) "HH:mm" else "h:mm a"),
        date = text("EEE d MMM"),
        zone = utc,
        zoneId = zone.id,
    )
}

@Composable
internal fun rememberDeviceClock(): DeviceClock {
    val context = LocalContext.current
    // Uses the first configured locale, or ROOT when the list is empty.
    val locale = ConfigurationCompat.getLocales(LocalConfiguration.current)[0] ?: Locale.ROOT
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    fun current() = deviceClock(
        now = System.currentTimeMillis(),
        zone = TimeZone.getDefault(),
        locale = locale,
        use24Hour = DateFormat.is24HourFormat(context),
    )
    val state = remember { mutableStateOf(current()) }
    // Refresh on clock ticks, time/zone/locale changes and whenever the screen resumes.
    DisposableEffect(context, lifecycle, locale) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ignoredContext: Context?, intent: Intent?) {
                state.value = current()
            }
        }
        val events = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_LOCALE_CHANGED)
        }
        ContextCompat.registerReceiver(context, receiver, events, ContextCompat.RECEIVER_NOT_EXPORTED)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                state.value = current()
            }
        }
        lifecycle.addObserver(observer)
        // Refreshes once after registering, which covers any change between first composition and
        // this effect running.
        state.value = current()
        // Unregistering here stops a leak of the receiver and observer when the keys change or the
        // composable leaves.
        onDispose {
            context.unregisterReceiver(receiver)
            lifecycle.removeObserver(observer)
        }
    }
    return state.value
}

/*
 * Draws the dashboard weather button and turns a WeatherState into the one-line summary that
 * WeatherPane also shows. WeatherChip only renders state and forwards clicks; choosing between
 * reading, progress, error and fallback text happens in weatherSummary.
 */
package com.belrozo.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import kotlin.math.roundToInt

/**
 * The dashboard's weather button: the place on top, the reading (or the loading, error or
 * unavailable text) below. A click opens the weather settings.
 */
@Composable
internal fun WeatherChip(weather: WeatherState, colors: BelrozoColors, modifier: Modifier, onClick: () -> Unit) {
    // When focused, the chip inverts to text-colored fill with background-colored content; when
    // pressed, it uses the accent colors.
    BelrozoButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        scale = ButtonDefaults.scale(focusedScale = 1.03f, pressedScale = 0.98f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(14.dp)),
        colors = ButtonDefaults.colors(
            containerColor = colors.elevated,
            contentColor = colors.text,
            focusedContainerColor = colors.text,
            focusedContentColor = colors.background,
            pressedContainerColor = colors.accent,
            pressedContentColor = colors.onAccent,
        ),
        border = ButtonDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, colors.text)),
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Column {
            // A missing or blank place name falls back to the generic location label.
            Text(
                weather.place?.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.weather_location),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(weatherSummary(weather), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The reading as "temperature · condition", else what keeps it away: locating, loading, the
 * error, or unavailable.
 */
@Composable
internal fun weatherSummary(weather: WeatherState): String = when {
    // The reading wins even while loading or after an error, and loading comes before an error.
    weather.reading != null -> stringResource(
        R.string.weather_summary,
        weather.reading.temperature.roundToInt(),
        stringResource(weather.reading.condition)
    )
    // Loading without a place shows the locating text; with a place, the reading is being fetched.
    weather.loading -> stringResource(if (weather.place == null) R.string.locating else R.string.loading)
    weather.error != null -> stringResource(weather.error)
    else -> stringResource(R.string.weather_unavailable)
}

package com.belrozo.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

@Composable
internal fun DashboardHeaderActions(
    loading: Boolean,
    colors: BelrozoColors,
    retry: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        DashboardIconButton(
            icon = "refresh",
            label = stringResource(if (loading) R.string.refreshing else R.string.refresh),
            colors = colors,
            // Refresh requests are ignored while a refresh is already running.
            onClick = { if (!loading) retry() },
        )
        DashboardIconButton(
            icon = "settings",
            label = stringResource(R.string.settings),
            colors = colors,
            onClick = onSettings,
        )
    }
}

/**
 * A 48dp button with 12dp padding on each side leaves exactly 24dp for the icon (48 - 2 × 12), the
 * size passed to DashboardIcon.
 */
@Composable
private fun DashboardIconButton(
    icon: String,
    label: String,
    colors: BelrozoColors,
    onClick: () -> Unit,
) {
    // The button shows only an icon, so the label set as contentDescription is its only accessible
    // name. For refresh this name becomes the refreshing text while loading.
    BelrozoButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = label },
        scale = ButtonDefaults.scale(focusedScale = 1.08f, pressedScale = 0.96f),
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
        contentPadding = PaddingValues(12.dp),
    ) {
        // LocalContentColor here is the button's current content colour, so the icon follows the
        // focused and pressed states (background, onAccent) without its own state handling.
        DashboardIcon(icon, Modifier.size(24.dp), LocalContentColor.current)
    }
}

@Composable
internal fun DashboardClock(colors: BelrozoColors, showDate: Boolean = true) {
    val clock = rememberDeviceClock()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        Text(clock.time, color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.Medium)
        // The time line always shows; showDate = false drops only the date, and the zone always
        // remains.
        Text(
            if (showDate) "${clock.date} · ${clock.zone}" else clock.zone,
            color = colors.secondary,
            fontSize = 12.sp,
        )
    }
}

package com.belrozo.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import java.text.NumberFormat

// Status line for a catalog section: "loading" while it loads, otherwise its localized item count.
@Composable
internal fun dashboardCount(state: TvState, type: String): String {
    // A missing catalog or section is not treated as loading; it falls through and shows a count
    // of 0.
    val section = state.catalog?.sections?.firstOrNull { it.type == type }
    return if (section != null && section.loading) {
        stringResource(R.string.being_loaded)
    } else {
        // The total is grouped by the appLocale() rules, so 12345 may read "12,345" or "12.345"
        // depending on locale.
        stringResource(
            R.string.available_count,
            NumberFormat.getIntegerInstance(appLocale()).format(section?.total ?: 0),
        )
    }
}

/**
 * Focusable catalog tile. The compact variant shrinks every size, for example a minimum height of
 * 116dp instead of 178dp and padding of 14dp instead of 22dp.
 */
@Composable
internal fun DashboardCard(
    type: String,
    label: String,
    subtitle: String,
    colors: BelrozoColors,
    modifier: Modifier,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    BelrozoButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = if (compact) 116.dp else 178.dp),
        colors = ButtonDefaults.colors(
            containerColor = colors.surface,
            contentColor = colors.text,
            focusedContainerColor = colors.accent,
            focusedContentColor = colors.onAccent,
            pressedContainerColor = colors.text,
            pressedContentColor = colors.background,
        ),
        shape = ButtonDefaults.shape(RoundedCornerShape(22.dp)),
        scale = ButtonDefaults.scale(focusedScale = 1.035f, pressedScale = 0.98f),
        border = ButtonDefaults.border(focusedBorder = Border(BorderStroke(2.dp, colors.text))),
        contentPadding = PaddingValues(if (compact) 14.dp else 22.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 16.dp)) {
            // The icon takes LocalContentColor, so it follows the button's content color when the
            // card is focused or pressed.
            DashboardIcon(type = type, modifier = Modifier.size(if (compact) 36.dp else 44.dp), color = LocalContentColor.current)
            Column(verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 5.dp)) {
                Text(label, fontSize = if (compact) 20.sp else 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = if (compact) 24.sp else 30.sp)
                Text(subtitle, fontSize = if (compact) 12.sp else 16.sp, lineHeight = if (compact) 16.sp else 22.sp)
            }
        }
    }
}

/**
 * Shows the portal URL, the device MAC address and the device key. Any of them may be null before
 * the device is registered.
 */
@Composable
fun DeviceDetails(state: TvState, colors: BelrozoColors) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (maxWidth >= 1040.dp) Modifier.widthIn(max = 1180.dp) else Modifier),
            verticalArrangement = Arrangement.Center,
        ) {
            // The portal line, the MAC address and the device key with their copy buttons.
            this@BoxWithConstraints.DeviceDetailsContent(state, colors)
        }
    }
}

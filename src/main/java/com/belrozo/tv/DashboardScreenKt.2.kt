package com.belrozo.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Device details section of the dashboard: the portal line, the MAC address and device key,
// and the copy hint. The credentials are stacked on narrow screens or with large font scales
// and placed side by side otherwise.
@Composable
internal fun BoxWithConstraintsScope.DeviceDetailsContent(
    state: TvState,
    colors: BelrozoColors,
) {
    // Either condition alone stacks the credentials, so a 600dp-wide screen at font scale 1.5
    // still stacks them.
    val narrow = maxWidth < 520.dp || LocalDensity.current.fontScale > 1.3f
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Text(stringResource(R.string.manage_playlist), color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
        // A null or blank portal URL shows the refresh hint instead of an empty line.
        Text(
            text = state.portalUrl?.takeIf { it.isNotBlank() } ?: stringResource(R.string.portal_unavailable_refresh),
            color = colors.secondary,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        )
        if (narrow) {
            // Each credential takes the full width when stacked.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                DeviceCredential(
                    label = stringResource(R.string.mac_address),
                    value = state.deviceIdentifier,
                    colors = colors,
                    modifier = Modifier.fillMaxWidth(),
                )
                DeviceCredential(
                    label = stringResource(R.string.device_key),
                    value = state.deviceKey,
                    colors = colors,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // Top alignment keeps both credentials starting on the same line when their heights
            // differ.
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weights split the width left after the 16dp gap, so a 616dp row gives the MAC
                // address 360dp and the device key 240dp.
                DeviceCredential(
                    label = stringResource(R.string.mac_address),
                    value = state.deviceIdentifier,
                    colors = colors,
                    modifier = Modifier.weight(0.6f),
                )
                DeviceCredential(
                    label = stringResource(R.string.device_key),
                    value = state.deviceKey,
                    colors = colors,
                    modifier = Modifier.weight(0.4f),
                )
            }
        }
        Text(stringResource(R.string.copy_hint), color = colors.secondary, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

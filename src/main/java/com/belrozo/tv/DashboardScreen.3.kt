package com.belrozo.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

@Composable
fun DashboardFooter(state: TvState, colors: BelrozoColors) {
    // maxWidth is the width given to this footer, not the screen width.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Side by side only when there is room and the font is not scaled up much; stacked otherwise.
        if (maxWidth >= 600.dp && LocalDensity.current.fontScale <= 1.3f) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The weight gives the status all width left after the credentials take their
                // natural size, so long status text wraps beside them instead of crowding them
                // out.
                DashboardStatus(state, colors, Modifier.weight(1f))
                DashboardCredentials(state, colors)
            }
        } else {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                DashboardStatus(state, colors)
                // Only this wrapper is end-aligned, so the stacked credentials sit at the right
                // edge while the status stays at the start.
                Box(
                    modifier = Modifier
                        .align(Alignment.End),
                    contentAlignment = Alignment.TopStart
                ) {
                    DashboardCredentials(state, colors)
                }
            }
        }
    }
}

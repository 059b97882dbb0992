package com.belrozo.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Content of a settings row: the label fills the free width, the trailing content follows it.
@Composable
private fun SettingsRowLabel(text: String, trailing: @Composable () -> Unit) {
    androidx.compose.foundation.layout.Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the label only the width left after the trailing content is measured,
        // so a long label wraps instead of pushing the trailing content off the row.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            fontSize = 17.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
        )
        // Placed last, so it always sits at the row's right edge.
        trailing()
    }
}

// State accessors used by the panes of the settings screen.
internal fun settingsPage(state: MutableState<String>): String = state.value
internal fun setSettingsPage(state: MutableState<String>, value: String) { state.value = value }
private fun setHiddenCategoriesText(state: MutableState<String>, value: String) { state.value = value }
/**
 * Reading value during composition makes the caller recompose when the flag changes.
 */
private fun isContentPaneEnabled(state: State<Boolean>): Boolean = state.value
private fun setContentPaneText(state: MutableState<String>, value: String) { state.value = value }
private fun setContentPaneStep(state: MutableState<PinStep>, value: PinStep) { state.value = value }
private fun setContentPaneSecondText(state: MutableState<String>, value: String) { state.value = value }
private fun setContentPaneNumber(state: MutableState<Int?>, value: Int?) { state.value = value }
/**
 * Writes through intValue, so the number is stored without boxing; the Long setter below does the
 * same.
 */
private fun setContentPaneInt(state: MutableIntState, value: Int) { state.intValue = value }
private fun setContentPaneLong(state: MutableLongState, value: Long) { state.longValue = value }
internal fun writePin(state: MutableState<String>, value: String) { state.value = value }
private fun settingsSwitchSize(state: State<Dp>): Dp = state.value

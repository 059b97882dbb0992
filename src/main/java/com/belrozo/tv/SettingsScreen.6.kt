package com.belrozo.tv

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import androidx.compose.ui.semantics.Role

internal fun readPin(state: MutableState<String>): String = pinPadValue(state)

private fun pinPadValue(state: MutableState<String>): String {
    return state.value
}

// Appends a digit; once four digits are entered the PIN is cleared and handed to onComplete.
internal fun pressDigit(onComplete: (String) -> Unit, state: MutableState<String>, key: Char) {
    // Presses are ignored when state already holds four or more digits, which only happens if it
    // was set elsewhere.
    if (pinPadValue(state).length >= 4) return
    state.value = pinPadValue(state) + key
    if (pinPadValue(state).length == 4) {
        val pin = pinPadValue(state)
        // Clearing before onComplete means the callback sees an empty pad and anything it writes
        // to state stays.
        state.value = ""
        onComplete(pin)
    }
}

internal fun pressDigitAction(key: Char, onComplete: (String) -> Unit, state: MutableState<String>) {
    pressDigit(onComplete, state, key)
}

@Composable
internal fun SettingsSwitch(
    label: String,
    checked: Boolean,
    colors: BelrozoColors,
    modifier: Modifier,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Track is 51 dp wide and the knob 27 dp, so 22 dp leaves a 2 dp right margin matching the 2
    // dp left one; 31 minus 27 height gives 2 dp above and below.
    val knobOffset by animateDpAsState(if (checked) 22.dp else 2.dp, label = "switch-knob")
    SettingsRow(
        label = label,
        colors = colors,
        modifier = modifier.semantics {
            // The row is a button, so this makes accessibility services report it as an on/off
            // switch.
            role = Role.Switch
            toggleableState = ToggleableState(checked)
        },
        onClick = { onCheckedChange(!checked) },
        trailing = {
            Box(
                modifier = Modifier
                    .size(width = 51.dp, height = 31.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (checked) Color(0xFF34C759) else colors.secondary.copy(alpha = 0.4f))
            ) {
                Box(
                    modifier = Modifier
                        .offset(x = knobOffset)
                        .align(Alignment.CenterStart)
                        .size(27.dp)
                        .background(Color.White, CircleShape)
                )
            }
        }
    )
}

@Composable
internal fun SettingsRow(
    label: String,
    colors: BelrozoColors,
    modifier: Modifier,
    onClick: () -> Unit,
    enabled: Boolean = true,
    trailing: @Composable () -> Unit,
) {
    BelrozoButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = enabled,
        scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.98f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
        colors = ButtonDefaults.colors(
            containerColor = colors.elevated,
            contentColor = colors.text,
            focusedContainerColor = colors.elevated,
            focusedContentColor = colors.text,
            pressedContainerColor = colors.elevated,
            pressedContentColor = colors.text,
        ),
        border = ButtonDefaults.border(focusedBorder = Border(BorderStroke(2.dp, colors.text))),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // The label takes the leftover space, pushing trailing to the end.
        Text(text = label, modifier = Modifier.weight(1f))
        trailing()
    }
}

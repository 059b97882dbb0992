package com.belrozo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/*
 * PIN entry screen with its dot indicators, digit keys and cancel action.
 */

@Composable
internal fun PinPad(
    title: Int,
    error: Int?,
    colors: BelrozoColors,
    onCancel: () -> Unit,
    onComplete: (String) -> Unit
) {
    val pin = remember { mutableStateOf("") }
    var firstFocus = remember { FocusRequester() }
    // Keyed on title, so focus returns to the "1" key whenever the pad is reused with a new
    // prompt; it runs after composition, once the requester is attached.
    LaunchedEffect(title) {
        firstFocus.requestFocus()
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(title), color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // 4 pontos indicadores.
        Row(
            modifier = Modifier.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each dot fills while its index is below the PIN length; with four or more digits,
            // all four show filled.
            repeat(4) { index ->
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(
                            if (index < readPin(pin).length) colors.text
                            else colors.secondary.copy(alpha = 0.35f)
                        )
                )
            }
        }
        // A single space stands in when there is no error, so the line keeps its text height and
        // the keys below do not shift when an error appears or clears.
        Text(
            error?.let { stringResource(it) } ?: " ",
            color = colors.accent,
            fontSize = 14.sp
        )
        listOf("123", "456", "789").forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { d ->
                    BelrozoAction(
                        text = d.toString(),
                        colors = colors,
                        modifier = Modifier
                            .width(76.dp)
                            .then(if (d == '1') Modifier.focusRequester(firstFocus) else Modifier),
                        false,
                        onClick = remember(d, onComplete) { { pressDigitAction(d, onComplete, pin) } }
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Same width as a key, so "0" lines up under the middle column.
            Spacer(Modifier.width(76.dp))
            BelrozoAction(
                text = "0",
                colors = colors,
                modifier = Modifier.width(76.dp),
                false,
                onClick = remember(onComplete) { { pressDigit(onComplete, pin, '0') } }
            )
            // Deleting from an empty PIN keeps it empty, since dropLast(1) on "" returns "".
            BelrozoAction(
                text = "⌫",
                colors = colors,
                modifier = Modifier.width(76.dp),
                false,
                onClick = remember { { writePin(pin, readPin(pin).dropLast(1)) } }
            )
        }
        BelrozoAction(
            text = stringResource(R.string.pin_cancel),
            colors = colors,
            modifier = Modifier.width(238.dp),
            false,
            onClick = onCancel
        )
    }
}

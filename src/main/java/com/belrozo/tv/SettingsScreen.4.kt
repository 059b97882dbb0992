package com.belrozo.tv

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.LocaleListCompat
import androidx.tv.material3.Text

// Language picker pane: lists the supported locales as radio-style rows, marks the
// current one, and draws a check mark beside the selected row.
@Composable
internal fun LanguagePane(colors: BelrozoColors) {
    // De actuele app-lokaal. Die is leeg als het apparaat de taal volgt.
    val current = AppCompatDelegate.getApplicationLocales()[0]?.language ?: ""
    // Only the language part is compared, so a regional tag such as "nl-BE" still matches "nl".
    val supported = setOf("nl", "en", "tr", "de")
    // A stored locale outside the supported set shows the device row as selected, so exactly one
    // row is always chosen.
    val selected = current.takeIf { it in supported } ?: "" // "" = volg het apparaat

    val options = listOf(
        ""   to stringResource(R.string.device_language),
        "nl" to "Nederlands",
        "en" to "English",
        "tr" to "Türkçe",
        "de" to "Deutsch",
    )

    Text(
        text = stringResource(R.string.language_hint),
        color = colors.secondary,
        fontSize = 14.sp
    )

    options.forEach { (tag, label) ->
        val chosen = tag == selected
        SettingsRow(
            label = label,
            colors = colors,
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    this.selected = chosen
                    role = Role.RadioButton
                },
            onClick = {
                if (!chosen) {
                    // An empty tag gives an empty locale list, which makes AppCompat follow the
                    // device language again.
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
                }
            }
        ) {
            if (chosen) {
                Canvas(Modifier.size(22.dp)) {
                    val stroke = 2.5.dp.toPx()
                    // The short stroke and the long stroke meet at (0.4, 0.8). In a 22dp box the
                    // short one runs from (3.3, 12.1) to (8.8, 17.6)dp.
                    drawLine(
                        colors.accent,
                        Offset(size.width * 0.15f, size.height * 0.55f),
                        Offset(size.width * 0.4f, size.height * 0.8f),
                        stroke, cap = StrokeCap.Round
                    )
                    drawLine(
                        colors.accent,
                        Offset(size.width * 0.4f, size.height * 0.8f),
                        Offset(size.width * 0.88f, size.height * 0.22f),
                        stroke, cap = StrokeCap.Round
                    )
                }
            }
        }
    }
}

/*
 * Shared Compose for TV building blocks: a two-variant palette, a credential tile that copies its
 * value, styled buttons, a brand row and two screen-shape checks. `belrozoColors()` picks a
 * palette from the theme background. Callers pass that palette into the tiles and actions, and
 * `belrozoButtonColors` turns it into TV button colours. Every button goes through
 * `BelrozoButton`, so all of them share one set of focus, press and shape parameters. When
 * focused, every button inverts: the container takes the text colour and the content takes the
 * background colour.
 */
package com.belrozo.tv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.luminance
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonBorder
import androidx.tv.material3.ButtonColors
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ButtonScale
import androidx.tv.material3.ButtonShape
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/**
 * The palette is chosen by the luminance of the theme's background. Above 0.5 gives `LightSetup`;
 * 0.5 or below, including exactly 0.5, gives `DarkSetup`. It reads `MaterialTheme`, so it can only
 * be called during composition.
 */
@Composable
fun belrozoColors(): BelrozoColors {
    return if (MaterialTheme.colorScheme.background.luminance() > 0.5f) LightSetup else DarkSetup
}

/** The app's palette; both setups share the accent colours of the app icon. */
data class BelrozoColors(
    val background: Color,
    val surface: Color,
    val elevated: Color,
    val text: Color,
    val secondary: Color,
    val accent: Color = Color(0xFFFF4A22),
    val onAccent: Color = Color.White,
)

/**
 * Arguments are positional, in the order background, surface, elevated, text, secondary; `accent`
 * and `onAccent` fall back to their defaults.
 */
private val DarkSetup = BelrozoColors(
    Color(0xFF0C0D10),
    Color(0xFF191B20),
    Color(0xFF25272E),
    Color(0xFFF5F5F7),
    Color(0xFFB4B6C0),
)

/**
 * Here surface is pure white, lighter than the background, while elevated is slightly darker than
 * the background.
 */
private val LightSetup = BelrozoColors(
    Color(0xFFF5F5F7),
    Color.White,
    Color(0xFFECECF0),
    Color(0xFF1D1D1F),
    Color(0xFF5C5F69),
)

/**
 * A focusable tile that shows a label over a value and copies the value to the clipboard when
 * clicked. A null or blank value shows a please-wait message instead, and clicking it does
 * nothing.
 */
@Composable
fun DeviceCredential(
    label: String,
    value: String?,
    colors: BelrozoColors,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // The "copied" hint is reset whenever a new value arrives.
    var copied by remember(value) { mutableStateOf(false) }
    /**
     * `canCopy` only sets the value's font size; the click handler and the accessibility label
     * repeat the same blank check on `value` themselves.
     */
    val canCopy = !value.isNullOrBlank()
    /**
     * When a value exists, the spoken description includes it, so screen-reader users hear the
     * credential itself rather than only the label.
     */
    val accessibilityLabel = if (!value.isNullOrBlank()) {
        stringResource(R.string.credential_copy, label, value)
    } else {
        stringResource(R.string.credential_pending, label)
    }
    BelrozoButton(
        onClick = {
            if (!value.isNullOrBlank()) {
                // The clip's label is the tile's label and its text is the raw value, with no
                // trimming.
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
                // Once set, `copied` stays true through later clicks; nothing in this code clears
                // it until a different value arrives.
                copied = true
            }
        },
        modifier = modifier
            .heightIn(min = 76.dp)
            .semantics { contentDescription = accessibilityLabel },
        colors = belrozoButtonColors(colors, primary = false),
        scale = ButtonDefaults.scale(
            focusedScale = 1.02f,
            pressedScale = 0.98f,
        ),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
        border = ButtonDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, colors.text)),
        ),
        contentPadding = PaddingValues(12.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // After a copy, the top line swaps from the label to the "copied" string. The polite
            // live region lets accessibility services announce that swap without cutting off
            // speech already in progress.
            val liveText = if (copied) stringResource(R.string.copied) else label
            Text(
                text = liveText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            // A real value shows at 20sp in monospace; the please-wait text falls back to 14sp, so
            // the tile keeps its height.
            Text(
                text = value?.takeIf { it.isNotBlank() } ?: stringResource(R.string.please_wait),
                fontSize = if (canCopy) 20.sp else 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                lineHeight = 26.sp,
            )
        }
    }
}

/** The app's buttons: a thin wrapper over the TV [Button]. */
@Composable
fun BelrozoButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ButtonScale,
    shape: ButtonShape,
    colors: ButtonColors,
    border: ButtonBorder,
    contentPadding: PaddingValues,
    content: @Composable RowScope.() -> Unit,
) = Button(onClick, modifier, enabled, scale, shape, colors, border, contentPadding, content)

/** The back button has no arrow art, so it shows the word. */
@Composable
fun BackButton(onBack: () -> Unit, modifier: Modifier = Modifier) {
    // This reads the palette itself instead of taking it as a parameter, so it always follows the
    // current theme.
    val colors = belrozoColors()
    BelrozoButton(
        onClick = onBack,
        modifier = modifier.heightIn(min = 48.dp),
        colors = belrozoButtonColors(colors, primary = false),
        scale = ButtonDefaults.scale(focusedScale = 1.03f, pressedScale = 0.98f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
        border = ButtonDefaults.border(focusedBorder = Border(BorderStroke(2.dp, colors.text))),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(stringResource(R.string.back), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Only the resting colours depend on `primary`: the accent with on-accent content, or the elevated
 * colour with text content. Focus and press look the same for both. For example, in `DarkSetup` a
 * focused button becomes 0xFFF5F5F7 with 0xFF0C0D10 content.
 */
@Composable
private fun belrozoButtonColors(colors: BelrozoColors, primary: Boolean): ButtonColors {
    return ButtonDefaults.colors(
        containerColor = if (primary) colors.accent else colors.elevated,
        contentColor = if (primary) colors.onAccent else colors.text,
        focusedContainerColor = colors.text,
        focusedContentColor = colors.background,
        pressedContainerColor = colors.secondary,
        pressedContentColor = colors.background,
    )
}

/**
 * A general action button whose styling matches `BackButton`, except that the caller picks primary
 * or secondary colours and supplies the palette.
 */
@Composable
fun BelrozoAction(
    text: String,
    colors: BelrozoColors,
    modifier: Modifier,
    primary: Boolean,
    onClick: () -> Unit,
) {
    BelrozoButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        colors = belrozoButtonColors(colors, primary),
        scale = ButtonDefaults.scale(
            focusedScale = 1.03f,
            pressedScale = 0.98f,
        ),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
        border = ButtonDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, colors.text)),
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // The full-width `Box` centres the label across whatever width the caller's modifier gives
        // the button.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                text = text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 22.sp,
            )
        }
    }
}

@Composable
fun BelrozoBrand(colors: BelrozoColors, showVersion: Boolean = false) {
    val appName = stringResource(R.string.app_name)
    // The leading "v" is stripped here and added back below, so a version name written with or
    // without a leading "v" shows exactly one.
    val versionName = BuildConfig.VERSION_NAME.removePrefix("v")
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(colors.accent, RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The 24dp play icon sits centred in a 44dp accent-coloured rounded square.
            DashboardIcon("play", Modifier.size(24.dp))
        }
        Text(
            buildAnnotatedString {
                append(appName)
                // When shown, the version is appended as a smaller, normal-weight span in the
                // secondary colour, after two spaces, inside the same `Text` as the app name.
                if (showVersion) {
                    withStyle(
                        SpanStyle(
                            color = colors.secondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            letterSpacing = 0.sp,
                        ),
                    ) {
                        append("  v$versionName")
                    }
                }
            },
            color = colors.text,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.6).sp,
        )
    }
}

/**
 * True only when the area is taller than it is wide and narrower than 600dp; a square never
 * counts. For example, 400x800 is true, while 700x1000 is false.
 */
fun isPortraitCompact(maxWidth: Dp, maxHeight: Dp): Boolean =
    maxHeight > maxWidth && maxWidth < 600.dp

/**
 * True only when the area is wider than it is tall and shorter than 480dp. For example, 800x400 is
 * true, while 960x540 is false.
 */
fun isLandscapeCompact(maxWidth: Dp, maxHeight: Dp): Boolean =
    maxWidth > maxHeight && maxHeight < 480.dp

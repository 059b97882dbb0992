// Stand-in for the unserved androidx.tv:tv-material library: only the members the app calls (the
// TV Button, its colour, scale, shape and border types, and ButtonDefaults), built on
// androidx.compose.foundation. The button is focusable, clicks on D-pad centre / Enter and on
// touch, and takes its colours, scale and border from its focused / pressed / disabled state.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
    val pressedContainerColor: Color,
    val pressedContentColor: Color,
    val disabledContainerColor: Color,
    val disabledContentColor: Color,
)

class ButtonScale(val scale: Float, val focusedScale: Float, val pressedScale: Float, val disabledScale: Float)

/**
 * One shape serves every state, where the library's ButtonShape has separate focused, pressed,
 * disabled and focusedDisabled shapes.
 */
class ButtonShape(val shape: Shape)

/**
 * Wraps only a stroke, while the library's Border also takes an inset and a shape of its own, so
 * here the stroke always follows the button's shape.
 */
class Border(val border: BorderStroke) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

class ButtonBorder(val border: Border, val focusedBorder: Border, val pressedBorder: Border, val disabledBorder: Border)

object ButtonDefaults {
    /**
     * The resting and focused colours must all be passed here, while the library's
     * ButtonDefaults.colors gives every colour a default from the theme.
     */
    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor.copy(alpha = 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = 0.6f),
    ) = ButtonColors(
        containerColor, contentColor, focusedContainerColor, focusedContentColor,
        pressedContainerColor, pressedContentColor, disabledContainerColor, disabledContentColor,
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
        pressedScale: Float = scale,
        disabledScale: Float = scale,
    ) = ButtonScale(scale, focusedScale, pressedScale, disabledScale)

    fun shape(shape: Shape = CircleShape) = ButtonShape(shape)

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = border,
        pressedBorder: Border = focusedBorder,
        disabledBorder: Border = border,
    ) = ButtonBorder(border, focusedBorder, pressedBorder, disabledBorder)
}

/**
 * Lacks the library Button's onLongClick, glow, tonalElevation and interactionSource parameters,
 * and colors and contentPadding have no defaults here, unlike the library's.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: ButtonScale = ButtonDefaults.scale(),
    shape: ButtonShape = ButtonDefaults.shape(),
    colors: ButtonColors,
    border: ButtonBorder = ButtonDefaults.border(),
    contentPadding: PaddingValues,
    content: @Composable RowScope.() -> Unit,
) {
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusedAsState()
    val pressed by interactions.collectIsPressedAsState()
    val click by rememberUpdatedState(onClick)
    // A D-pad centre / Enter press is held here between key down and key up.
    val keyPress = remember { arrayOfNulls<PressInteraction.Press>(1) }
    // Disabled wins over pressed, and pressed over focused.
    fun <T> byState(rest: T, focusedValue: T, pressedValue: T, disabledValue: T): T = when {
        !enabled -> disabledValue
        pressed -> pressedValue
        focused -> focusedValue
        else -> rest
    }
    val containerColor = byState(colors.containerColor, colors.focusedContainerColor, colors.pressedContainerColor, colors.disabledContainerColor)
    val contentColor = byState(colors.contentColor, colors.focusedContentColor, colors.pressedContentColor, colors.disabledContentColor)
    // Scale and border have no focusedDisabled value as in the library, so a disabled button keeps
    // disabledScale and disabledBorder even while focused.
    val scaleFactor = byState(scale.scale, scale.focusedScale, scale.pressedScale, scale.disabledScale)
    val stroke = byState(border.border, border.focusedBorder, border.pressedBorder, border.disabledBorder).border
    Row(
        modifier = modifier
            .graphicsLayer { scaleX = scaleFactor; scaleY = scaleFactor }
            .then(if (stroke.width > 0.dp) Modifier.border(stroke, shape.shape) else Modifier)
            .background(containerColor, shape.shape)
            .clip(shape.shape)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick { if (enabled) click(); enabled }
                if (!enabled) disabled()
            }
            .onKeyEvent { event ->
                if (!enabled || event.key !in setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)) {
                    return@onKeyEvent false
                }
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        if (keyPress[0] == null) {
                            keyPress[0] = PressInteraction.Press(Offset.Zero)
                                .also { interactions.tryEmit(it) }
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        // Only a key up that follows this button's own key down clicks it.
                        val press = keyPress[0] ?: return@onKeyEvent false
                        keyPress[0] = null
                        interactions.tryEmit(PressInteraction.Release(press))
                        click()
                        true
                    }
                    else -> false
                }
            }
            .focusable(enabled, interactions)
            .then(
                if (!enabled) Modifier else Modifier.pointerInput(interactions) {
                    detectTapGestures(
                        onPress = { offset ->
                            val press = PressInteraction.Press(offset)
                            interactions.emit(press)
                            interactions.emit(
                                if (tryAwaitRelease()) PressInteraction.Release(press) else PressInteraction.Cancel(press),
                            )
                        },
                        onTap = { click() },
                    )
                },
            )
            .padding(contentPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}

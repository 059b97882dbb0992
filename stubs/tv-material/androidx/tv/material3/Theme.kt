// Stand-in for the unserved androidx.tv:tv-material library: only the theme members the app
// calls, handing on to androidx.compose.material3.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

typealias ColorScheme = androidx.compose.material3.ColorScheme

/**
 * Takes no colours and returns material3's dark scheme, while the TV library's darkColorScheme
 * accepts each colour and returns its own ColorScheme type.
 */
fun darkColorScheme(): ColorScheme = androidx.compose.material3.darkColorScheme()

@Composable
fun MaterialTheme(colorScheme: ColorScheme = MaterialTheme.colorScheme, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, content = content)

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.colorScheme
}

/** The content colour a Button provides to its content; Text follows it by default. */
val LocalContentColor: ProvidableCompositionLocal<Color> = androidx.compose.material3.LocalContentColor

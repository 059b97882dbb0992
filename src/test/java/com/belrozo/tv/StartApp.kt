/*
 * Runs under Robolectric on a 960x540 landscape TV configuration with native graphics, so drawing
 * the decor view gives real pixels. StandIns start before the activity so its first requests reach
 * them. The screen counts as settled once a key of any registered device shows, within 20_000 ms.
 */
package com.belrozo.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.belrozo.tv.stubs.StandIns
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The launcher behind the README's start command (`mvn -B -q test -Dtest=StartApp`). It does only
 * the host's part: starts the stand-ins and routes the app's hosts to them, launches MainActivity
 * as Android would, lets it register and settle, prints what the screen shows and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * Empty, since ActivityScenario launches the activity and the rule only queries it.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandIns.start()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(20_000) {
                // The device list is fetched again on every poll; a substring match finds a key
                // inside longer text.
                StandIns.registeredDevices().any { device ->
                    compose.onAllNodesWithText(device.deviceKey, substring = true).fetchSemanticsNodes().isNotEmpty()
                }
            }
            compose.waitForIdle()
            // The unmerged tree lists every text node on its own; each node's Text is a list,
            // joined with spaces.
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/start-screen.png")
                // PNG is lossless, so the quality of 100 is ignored; the path is relative to the
                // working directory.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen saved to ${file.absolutePath}")
            }
        }
    }
}

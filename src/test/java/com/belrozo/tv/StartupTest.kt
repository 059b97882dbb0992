/*
 * Checks the first launch. The installation matches one device registered with StandIns and the
 * state says expired. The setup screen shows the issued key, portal URL and identifier, with its
 * focused button drawn in focused colours.
 */
package com.belrozo.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.belrozo.tv.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartupTest : AppTest() {
    @Test
    fun registersAndShowsTheSetupScreenWithTheIssuedCredentials() {
        val state = launch().state.value
        val store = ApplicationProvider.getApplicationContext<BelrozoApplication>().store
        // single() fails when no device, or more than one, carries this installation id.
        val device = StandIns.registeredDevices().single { it.installationId == store.installationId }
        assertEquals("expired", state.accessStatus)
        waitForText(device.deviceKey)
        compose.onNodeWithText(state.portalUrl!!).assertExists()
        compose.onNodeWithText(device.deviceIdentifier).assertExists()
        // The focused TV button shows its focused colours (text colour behind, instead of the accent).
        val buttonBounds = compose.onNodeWithText("Check playlist").assertIsFocused().fetchSemanticsNode().boundsInWindow
        val view = activity().window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Samples the rendered screen 8 px in from the button's left edge, at its vertical centre.
        assertEquals(0xFFF5F5F7.toInt(), screen.getPixel(buttonBounds.left.toInt() + 8, buttonBounds.center.y.toInt()))
    }
}

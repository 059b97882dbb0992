package com.belrozo.tv

import androidx.compose.ui.test.onNodeWithText
import com.belrozo.tv.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test

class StartupTest : AppTest() {
    @Test
    fun registersAndShowsTheSetupScreenWithTheIssuedCredentials() {
        val state = launch().state.value
        val device = StandIns.registeredDevices().single { it.deviceIdentifier == state.deviceIdentifier }
        assertEquals("expired", state.accessStatus)
        waitForText(device.deviceKey)
        compose.onNodeWithText(state.portalUrl!!).assertExists()
        compose.onNodeWithText(device.deviceIdentifier).assertExists()
    }
}

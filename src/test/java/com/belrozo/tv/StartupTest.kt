package com.belrozo.tv

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.belrozo.tv.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test

class StartupTest : AppTest() {
    @Test
    fun registersAndShowsTheSetupScreenWithTheIssuedCredentials() {
        val state = launch().state.value
        val store = ApplicationProvider.getApplicationContext<BelrozoApplication>().store
        val device = StandIns.registeredDevices().single { it.installationId == store.installationId }
        assertEquals("expired", state.accessStatus)
        waitForText(device.deviceKey)
        compose.onNodeWithText(state.portalUrl!!).assertExists()
        compose.onNodeWithText(device.deviceIdentifier).assertExists()
        compose.onNodeWithText("Check playlist").assertIsFocused()
    }
}

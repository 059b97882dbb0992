/*
 * Walks the settings pages through the UI and checks their effects in MainViewModel's state, the
 * application's store, AppCompatDelegate's locales and the intents the activity starts. Tests
 * reach a page through openSettings(). It clicks the Settings button, waits for the language page,
 * then clicks the page's label. Release files published through StandIns outlast a single test, so
 * the update tests withdraw them at the start and at the end.
 */
package com.belrozo.tv

import android.content.Intent
import android.content.res.Configuration
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.os.LocaleListCompat
import com.belrozo.tv.stubs.StandIns
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun see(text: String) = waitForText(text, 20_000)

    /** Clicks the node showing [text] (or so named), scrolled into view first when it sits in a scrolling parent. */
    private fun click(text: String, node: SemanticsMatcher = hasText(text)) {
        // performScrollTo fails on a node without a scrolling ancestor, so it is only called when
        // the same matcher also finds one; onNode then needs exactly one match.
        val scrolls = compose.onAllNodes(node and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()
        compose.onNode(node).apply { if (scrolls) performScrollTo() }.performClick()
    }

    /**
     * Each digit is its own button: "1234" is four clicks.
     */
    private fun pin(code: String) = code.forEach { click(it.toString()) }

    /** Opens settings with the setup screen's or the dashboard's Settings button, then the page labelled [page]. */
    private fun openSettings(page: String? = null) {
        // Either matcher finds the button, whether it shows the word or only carries it as a
        // content description.
        click("Settings", hasText("Settings") or hasContentDescription("Settings"))
        see("Choose the app language.")
        page?.let { click(it) }
    }

    @Test
    fun languagePageSetsThePerAppLocale() {
        launch()
        openSettings()
        try {
            click("Nederlands")
            val tag = AppCompatDelegate.getApplicationLocales().toLanguageTags()
            // Picking Nederlands sets the per-app locale list to the single tag "nl".
            assertEquals("nl", tag)
            // What Android does on a locale change: the app's configuration takes the locale, the activity is recreated.
            RuntimeEnvironment.setQualifiers("+$tag")
            recreate()
            val context = activity()
            fun hint(language: String) = context.createConfigurationContext(
                Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) },
            ).getString(R.string.language_hint)
            // The two hints must differ, or seeing the Dutch one would prove nothing.
            assertNotEquals(hint("en"), hint("nl"))
            see(hint("nl"))
        } finally {
            // Clears the per-app locales even when an assertion fails, so later tests don't start
            // in Dutch.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }

    @Test
    fun playlistsPageRefreshesAndASwitchIsRefusedByTheBackend() {
        val model = launch()
        openSettings("Playlists")
        compose.waitForIdle()
        // The page refreshes on entry; the backend hands this unlicensed device no playlist.
        waitFor { !model.state.value.playlistsBusy }
        see("No playlists.")
        // Behind the licence check, with the list the backend would send: PUT playlist/active still answers 403.
        licensed(model)
        // Writing mutableState injects two playlists, with "1" active and switching allowed,
        // without asking the backend.
        model.mutableState.value = model.state.value.copy(
            playlists = listOf(PlaylistChoice("1", "Stand-in", 1), PlaylistChoice("2", "Backup", 1)),
            activePlaylistId = "1",
            canSwitchPlaylists = true,
        )
        see("Active")
        click("Backup")
        see("Could not switch the playlist.")
        // The refused switch leaves the active playlist at "1".
        assertEquals("1", model.state.value.activePlaylistId)
    }

    @Test
    fun devicePageShowsPortalUrlIdentifierAndKey() {
        // State is read once, right after launch; each !! fails the test if that value is not
        // there yet.
        val state = launch().state.value
        openSettings()
        // The key is not on the first settings page, only on the Device page.
        compose.onNodeWithText(state.deviceKey!!).assertDoesNotExist()
        click("Device")
        listOf(state.portalUrl!!, state.deviceIdentifier!!, state.deviceKey!!).forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }

    @Test
    fun hiddenCategoriesPageHidesPerTypeAndTheListsFollow() {
        val model = licensed()
        openSettings("Hidden categories")
        click("News")
        click("Movies")
        click("Action")
        // News and Action hide id 101 in live and 201 in movies; each type keeps its own set.
        waitFor { model.state.value.hiddenCategories["movies"] == setOf("201") }
        assertEquals(setOf("101"), model.state.value.hiddenCategories["live"])
        assertEquals(listOf("202", "203"), model.state.value.visibleCategories("movies").map { it.id })
        click("Back")
        click("Live TV")
        see("Sports")
        compose.onNodeWithText("News").assertDoesNotExist()
        // With 101 hidden, Live TV selects 102, the Sports category.
        assertEquals("102", model.state.value.selectedCategoryId)
    }

    @Test
    fun contentPageGuardsTheAdultFilterWithAPinAndLocksAfterWrongTries() {
        launch()
        val store = (activity().application as BelrozoApplication).store
        openSettings("Parental control")
        click("Show adult content")
        assertTrue(store.showAdult.value)
        click("Show adult content")
        assertFalse(store.showAdult.value)
        click("Set PIN")
        // A new PIN must be typed twice.
        pin("1234")
        see("Enter the new PIN again")
        pin("1234")
        // Once a PIN is set, turning adult content on asks for it; turning it off next does not.
        click("Show adult content")
        see("Enter PIN")
        pin("1234")
        assertTrue(store.showAdult.value)
        click("Show adult content")
        assertFalse(store.showAdult.value)
        // Changing the PIN asks for the current one, then for the new one twice.
        click("Change PIN")
        pin("1234")
        see("Enter a new PIN")
        pin("5678")
        pin("5678")
        assertTrue(store.checkPin("5678"))
        click("Remove PIN")
        // Wrong PINs in a row: the first shows "Wrong PIN.", the third locks the pad.
        pin("1111")
        see("Wrong PIN.")
        pin("1111")
        pin("1111")
        see("Too many wrong tries.")
        // Closing and reopening the pad keeps the lock: even the right PIN is refused.
        click("Cancel")
        click("Remove PIN")
        pin("5678")
        see("Too many wrong tries.")
        assertTrue(store.hasPin)
    }

    @Test
    fun pinConfirmationMismatchStartsOverAndStoresNothing() {
        launch()
        val store = (activity().application as BelrozoApplication).store
        openSettings("Parental control")
        click("Set PIN")
        pin("1234")
        // A confirmation that differs returns to the first step and stores nothing.
        pin("4321")
        see("The PINs do not match.")
        compose.onNodeWithText("Enter a new PIN").assertExists()
        assertFalse(store.hasPin)
    }

    @Test
    fun updatePageChecksRefusesABadDownloadAndStartsTheInstaller() {
        // Withdrawn first, so the check finds no release whatever an earlier test published.
        StandIns.withdrawReleases()
        launch()
        val activity = activity()
        openSettings("App update")
        click("Check for updates")
        see("No release has been published yet.")
        val apk = "belrozo 0.36.0 release".toByteArray()
        // Publishes version code 3600 as 0.36.0 with known bytes, later compared with the saved
        // file.
        StandIns.publishRelease(3600, "0.36.0", apk)
        click("Check for updates")
        see("Version 0.36.0 is available")
        // The file changes after the check: its SHA-256 no longer matches app/latest's.
        StandIns.publishRelease(3600, "0.36.0", "tampered".toByteArray())
        click("Download and install")
        see("its checksum does not match")
        StandIns.publishRelease(3600, "0.36.0", apk)
        click("Download and install")
        see("Allow installing")
        // Without install permission the app opens the unknown-sources settings screen.
        click("Allow installing")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        click("Install")
        // The installer intent views the APK through the app's FileProvider, with the file named
        // from version code 3600 in cacheDir.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("com.belrozo.tv.fileprovider", intent.data!!.authority)
        assertEquals("belrozo-3600.apk", intent.data!!.lastPathSegment)
        assertArrayEquals(apk, File(activity.cacheDir, "belrozo-3600.apk").readBytes())
        see("Confirm the installation")
        click("What's new")
        see("What's new in version ${BuildConfig.VERSION_NAME}")
        click("Hide release notes")
        compose.onNodeWithText("Previous releases").assertDoesNotExist()
        StandIns.withdrawReleases()
    }

    @Test
    fun updateRulesCompareVersionCodesAndMapFailures() = runBlocking {
        launch()
        val app = activity().application as BelrozoApplication
        val token = app.store.token!!
        // Runs work and casts what it threw to UpdateException, so success or another exception
        // fails the test at the cast; gives the uiText string resource id.
        suspend fun failure(work: suspend () -> Any) = (runCatching { work() }.exceptionOrNull() as UpdateException).uiText.id
        StandIns.withdrawReleases()
        // A release with the build's own version code makes the check report Current.
        StandIns.publishRelease(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, byteArrayOf(1))
        assertEquals(UpdateCheck.Current, checkAppUpdate(app.api, token))
        assertEquals(R.string.update_check_error, failure { checkAppUpdate(app.api, "unknown-token") })
        // Version code 3700 was never published, so the download maps to update_not_found.
        assertEquals(R.string.update_not_found, failure { downloadAppUpdate(app, app.api, token, AppUpdate(3700, "0.37.0", "00")) })
        StandIns.withdrawReleases()
    }
}

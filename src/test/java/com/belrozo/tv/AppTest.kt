/*
 * Base class for the Robolectric UI tests. Each test starts the StandIns loopback servers first.
 * It then launches MainActivity through one shared ActivityScenario handle, so launch must run
 * before model, activity or recreate. The licensed helpers get past the backend by cancelling the
 * view model's polling job, applying a licensed Bootstrap directly and loading a playlist on
 * viewModelScope. Every wait goes through waitFor, which idles the paused main looper between
 * checks so that results posted to it get to run.
 */
package com.belrozo.tv

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import com.belrozo.tv.stubs.StandIns
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Runs the app as MainActivity joins it, on a television screen, with the stand-ins on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
abstract class AppTest {
    /**
     * An empty rule, so the test decides when the activity starts; the rule still serves node
     * lookups and waits once MainActivity is up.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Null until launch runs; closed after each test so no activity outlives it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Must come before launch, because the app registers with the backend as soon as MainActivity
     * starts.
     */
    @Before fun startStandIns() { StandIns.start() }

    @After fun closeActivity() { scenario?.close() }

    /** Launches MainActivity and waits until it has registered and applied the backend's bootstrap. */
    internal fun launch(): MainViewModel {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Lets the first composition and its effects settle before the view model is looked up.
        compose.waitForIdle()
        val model = model()
        // A device key only arrives after registration and a bootstrap have been applied, so its
        // presence marks the end of startup.
        waitFor(20_000) { model.state.value.deviceKey != null }
        return model
    }

    fun recreate() { scenario!!.recreate() }

    internal fun model(): MainViewModel {
        var model: MainViewModel? = null
        // onActivity runs the block on the main thread before returning, so the captured model is
        // set by the next line; the provider hands back the instance MainActivity uses.
        scenario!!.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model!!
    }

    fun activity(): MainActivity {
        var activity: MainActivity? = null
        scenario!!.onActivity { activity = it }
        return activity!!
    }

    /**
     * Behind the licence check: the backend stand-in never grants, so the test itself stops the
     * polling and hands the view model a licensed bootstrap and a playlist to load.
     */
    internal fun loadLicensed(source: PlaylistSource, model: MainViewModel = launch()): MainViewModel {
        // The job is cancelled first so that a later poll answer cannot replace the licensed
        // bootstrap applied next.
        model.connectionJob?.cancel()
        // Reuses the device identifier and key from the running state; playlist version 1 is the
        // version xtreamSource carries.
        model.applyBootstrap(
            Bootstrap("licensed", model.state.value.deviceIdentifier, model.state.value.deviceKey, null, null, null, null, 1, 60),
        )
        // loadCatalog suspends, so it is started on viewModelScope and this returns at once;
        // callers wait on state for the result.
        model.viewModelScope.launch { model.loadCatalog(source) }
        return model
    }

    /** Behind the licence check, with the Xtream stand-in's catalog loaded. */
    internal fun licensed(model: MainViewModel = launch()): MainViewModel = loadLicensed(xtreamSource(), model).also {
        // A null catalog keeps the wait going, since null never equals true.
        waitFor { it.state.value.catalog?.sections?.none { section -> section.loading } == true }
    }

    /**
     * Targets the StandIns Xtream server with its credentials; version 1 matches the licensed
     * bootstrap's playlist version.
     */
    fun xtreamSource() = PlaylistSource(
        "Stand-in", 1, StandIns.xtreamServerUrl,
        XtreamCredentials(StandIns.xtreamServerUrl, StandIns.xtreamUsername, StandIns.xtreamPassword),
    )

    /** Compose's waitUntil doesn't run Robolectric's paused main looper, where network results resume. */
    fun waitFor(timeout: Long = 20_000, done: () -> Boolean) = compose.waitUntil(timeout) { ShadowLooper.idleMainLooper(); done() }

    /**
     * Substring match, so a node whose text only contains the given text counts;
     * fetchSemanticsNodes returns an empty list instead of throwing when nothing matches.
     */
    fun waitForText(text: String, timeout: Long = 10_000) = waitFor(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
}

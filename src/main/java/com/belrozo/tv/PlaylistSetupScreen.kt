/*
 * Builds the setup screen shown while a device has no working playlist: a welcome panel and an
 * instructions panel with three numbered steps, a status line, and check and settings buttons.
 * PlaylistSetupScreen picks a stacked or side-by-side layout and passes the same TvState,
 * callbacks and one FocusRequester to both panels. Every visible string comes from TvState fields
 * (accessStatus, playlistVersion, loading, error, portalUrl, device identifier and key,
 * trialEndsAt), which setupStatus and accessLabel map to string resources. The screen keeps no
 * state of its own beyond the remembered focus requester and scroll states, and reports user
 * actions only through retry and onSettings.
 */
package com.belrozo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Stateless entry point: it reads TvState and calls retry only from the check button while not
 * loading, and onSettings from the settings button.
 */
@Composable
fun PlaylistSetupScreen(
    state: TvState,
    retry: () -> Unit,
    onSettings: () -> Unit,
) {
    // Shared by both layouts; only one branch of the BoxWithConstraints is composed at a time, so
    // the requester is attached to a single button.
    val checkFocus = remember { FocusRequester() }
    val colors = belrozoColors()
    val density = LocalDensity.current
    // Any scale above 1.3 counts as large; with a system font scale of 1.5 the stacked layouts are
    // used even on wide screens, and the inner step and button rows test the same threshold.
    val largeFontScale = density.fontScale > 1.3f
    // Runs once, after the first frame has laid out the BoxWithConstraints content that holds the
    // check button. It relies on exactly one check button carrying checkFocus in whichever layout is
    // active; a layout switch does not request focus again.
    LaunchedEffect(Unit) { withFrameNanos { }; checkFocus.requestFocus() }

    // BoxWithConstraints exposes maxWidth, the width actually offered to this screen in dp, which
    // the layout choice below tests.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
    ) {
        // Narrow screens and large font scales stack the panels vertically.
        if (maxWidth < 840.dp || largeFontScale) {
            // Only this outer column scrolls, so both panels scroll together and SetupInstructions
            // gets no scroll modifier of its own in this branch.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                SetupWelcome(
                    state = state,
                    colors = colors,
                    compact = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                SetupInstructions(
                    state = state,
                    colors = colors,
                    checkFocus = checkFocus,
                    retry = retry,
                    onSettings = onSettings,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // The weights split the width left after padding and spacing; at 1280dp, 1280 - 80
            // padding - 40 gap = 1160dp gives 498.8dp for the welcome panel and 661.2dp for the
            // instructions, and only the instructions panel scrolls.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 40.dp, vertical = 32.dp),
                horizontalArrangement = Arrangement.spacedBy(40.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SetupWelcome(
                    state = state,
                    colors = colors,
                    compact = false,
                    modifier = Modifier
                        .weight(0.43f)
                        .fillMaxHeight(),
                )
                SetupInstructions(
                    state = state,
                    colors = colors,
                    checkFocus = checkFocus,
                    retry = retry,
                    onSettings = onSettings,
                    modifier = Modifier
                        .weight(0.57f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                )
            }
        }
    }
}

/**
 * In compact mode the title and body are dropped and items sit 16dp apart; otherwise SpaceBetween
 * pins the brand to the top and the access and version lines to the bottom of the full-height
 * panel.
 */
@Composable
private fun SetupWelcome(
    state: TvState,
    colors: BelrozoColors,
    compact: Boolean,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = if (compact) {
            Arrangement.spacedBy(16.dp)
        } else {
            Arrangement.SpaceBetween
        },
    ) {
        BelrozoBrand(colors)

        if (!compact) {
            Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Text(
                    stringResource(R.string.welcome_title),
                    modifier = Modifier.semantics { heading() },
                    color = colors.text,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 41.sp,
                    letterSpacing = (-1).sp,
                )
                Text(
                    stringResource(R.string.welcome_body),
                    color = colors.secondary,
                    fontSize = 16.sp,
                    lineHeight = 25.sp,
                )
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                accessLabel(state),
                color = colors.secondary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            // removePrefix drops a single leading lowercase v when present and leaves the name
            // unchanged otherwise, before it fills the version format string.
            Text(
                stringResource(R.string.version, BuildConfig.VERSION_NAME.removePrefix("v")),
                color = colors.secondary,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * The panel is a rounded surface whose children are spaced 18dp apart and centred vertically when
 * the content is shorter than the available height.
 */
@Composable
private fun SetupInstructions(
    state: TvState,
    colors: BelrozoColors,
    checkFocus: FocusRequester,
    retry: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .background(colors.surface, RoundedCornerShape(24.dp))
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
    ) {
        // Order matters: an expired access status wins even when a playlist is already linked, so
        // an expired device with a playlistVersion still shows the activation title.
        val title = when {
            state.accessStatus == "expired" -> R.string.activate_device
            state.playlistVersion != null -> R.string.playlist_linked
            else -> R.string.link_playlist
        }

        Text(
            stringResource(title),
            modifier = Modifier.semantics { heading() },
            color = colors.text,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 30.sp,
        )

        SetupStep(number = "1", title = stringResource(R.string.open_portal), colors = colors) {
            // A null or blank portalUrl falls back to a placeholder text, which reads as loading
            // while a check runs and as unavailable otherwise.
            val portalUrl = state.portalUrl?.takeIf { it.isNotBlank() }
                ?: stringResource(
                    if (state.loading) R.string.portal_loading else R.string.portal_unavailable,
                )
            Text(
                portalUrl,
                color = colors.text,
                fontSize = 16.sp,
                lineHeight = 23.sp,
            )
        }
        SetupStep(number = "2", title = stringResource(R.string.enter_device_details), colors = colors) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Under 370dp, or with a font scale above 1.3, the two credentials stack at full
                // width; otherwise they share one row.
                if (maxWidth < 370.dp || LocalDensity.current.fontScale > 1.3f) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        DeviceCredential(
                            stringResource(R.string.mac_address),
                            state.deviceIdentifier,
                            colors,
                            Modifier.fillMaxWidth(),
                        )
                        DeviceCredential(
                            stringResource(R.string.device_key),
                            state.deviceKey,
                            colors,
                            Modifier.fillMaxWidth(),
                        )
                    }
                } else {
                    // The identifier gets 0.64 and the key 0.36 of the width left after the 10dp
                    // gap, so 500dp yields 313.6dp and 176.4dp.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        DeviceCredential(
                            stringResource(R.string.mac_address),
                            state.deviceIdentifier,
                            colors,
                            Modifier.weight(0.64f),
                        )
                        DeviceCredential(
                            stringResource(R.string.device_key),
                            state.deviceKey,
                            colors,
                            Modifier.weight(0.36f),
                        )
                    }
                }
            }
        }
        // The step title and its body text both switch on the same expired test, so they always
        // change together.
        SetupStep(
            number = "3",
            title = stringResource(
                if (state.accessStatus == "expired") R.string.activate_portal else R.string.add_playlist,
            ),
            colors = colors,
        ) {
            Text(
                stringResource(
                    if (state.accessStatus == "expired") {
                        R.string.trial_expired_body
                    } else {
                        R.string.library_appears
                    },
                ),
                color = colors.secondary,
                fontSize = 16.sp,
                lineHeight = 23.sp,
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A polite live region lets accessibility services announce status changes, such as
            // loading to error, without interrupting current speech.
            Text(
                setupStatus(state),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = colors.secondary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            // Both branches build the same label and attach checkFocus to the primary button, so
            // the initial focus request finds a target in either layout.
            BoxWithConstraints {
                if (maxWidth < 400.dp || LocalDensity.current.fontScale > 1.3f) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        val checkLabel = stringResource(
                            if (state.loading) R.string.checking else R.string.check_playlist,
                        )
                        BelrozoAction(
                            checkLabel,
                            colors,
                            Modifier
                                .fillMaxWidth()
                                .focusRequester(checkFocus),
                            primary = true,
                        ) {
                            // Clicks during a check are ignored rather than starting a second one;
                            // the label meanwhile shows the checking text.
                            if (!state.loading) retry()
                        }
                        BelrozoAction(
                            stringResource(R.string.settings),
                            colors,
                            Modifier.fillMaxWidth(),
                            primary = false,
                            onClick = onSettings,
                        )
                    }
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val checkLabel = stringResource(
                            if (state.loading) R.string.checking else R.string.check_playlist,
                        )
                        BelrozoAction(
                            checkLabel,
                            colors,
                            Modifier
                                .weight(0.6f)
                                .focusRequester(checkFocus),
                            primary = true,
                        ) {
                            if (!state.loading) retry()
                        }
                        BelrozoAction(
                            stringResource(R.string.settings),
                            colors,
                            Modifier.weight(0.4f),
                            primary = false,
                            onClick = onSettings,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a numbered circular badge beside a title, with the caller's content below in a column
 * spaced 10dp apart.
 */
@Composable
private fun SetupStep(
    number: String,
    title: String,
    colors: BelrozoColors,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(26.dp * LocalDensity.current.fontScale.coerceAtLeast(1f))
                    .background(colors.elevated, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    number,
                    color = colors.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = colors.secondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
        }
        // Called last so the step body always sits under the badge and title row, receiving
        // ColumnScope for its own modifiers.
        content()
    }
}

/**
 * Checks run in priority order: loading beats an error, an error beats an expired status, and each
 * of the first two cases splits on whether a playlist is linked; a state that is loading with an
 * error set still reports loading.
 */
@Composable
private fun setupStatus(state: TvState): String =
    when {
        state.loading && state.playlistVersion != null ->
            stringResource(R.string.playlist_loading)
        state.loading -> stringResource(R.string.connection_checking)
        state.error != null && state.playlistVersion != null ->
            stringResource(R.string.playlist_error)
        state.error != null -> stringResource(R.string.connection_error)
        state.accessStatus == "expired" -> stringResource(R.string.activate_continue)
        state.playlistVersion != null -> stringResource(R.string.playlist_linked_wait)
        else -> stringResource(R.string.waiting_playlist)
    }

/**
 * Maps the access status to a label; an unknown or null status falls back to the generic welcome
 * text.
 */
@Composable
private fun accessLabel(state: TvState): String =
    when (state.accessStatus) {
        "licensed" -> stringResource(R.string.device_activated)
        "trial" -> {
            val locale = appLocale()
            val endsAt = state.trialEndsAt?.let { value ->
                runCatching {
                    // Parsing uses Locale.ROOT and strict mode, so out-of-range fields such as
                    // month 13 throw instead of rolling over, and take(10) keeps only the leading
                    // yyyy-MM-dd part of a longer timestamp.
                    val parser = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
                        .apply { isLenient = false }
                    parser.parse(value.take(10))?.let {
                        // The parsed date is shown in the app locale with the day, the full month
                        // name and the year.
                        SimpleDateFormat("d MMMM yyyy", locale).format(it)
                    }
                }.getOrNull()
            }
            // endsAt is null when trialEndsAt is missing or when parsing throws, since runCatching
            // turns the exception into null, so the label then shows no end date.
            if (endsAt == null) {
                stringResource(R.string.trial_active)
            } else {
                stringResource(R.string.trial_until, endsAt)
            }
        }
        "expired" -> stringResource(R.string.trial_expired)
        else -> stringResource(R.string.welcome)
    }

/*
 * Builds the TV settings screen in Compose, with a page list or strip beside or above a detail
 * pane. SettingsScreen keeps the selected page key in saveable state and creates one focus
 * requester, then hands both to settingsScreenContent. settingsScreenContent uses the screen
 * constraints to pick a layout, and both layouts draw SettingsPane. Page items write the shared
 * page state, and SettingsPane reads it to choose which pane to draw. ContentPane drives a PIN
 * dialog through PinPad, whose digit keys build a string state and report it once four digits are
 * entered.
 */
package com.belrozo.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.selected
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.core.os.LocaleListCompat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.focusRequester
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf

/**
 * Page key to heading resource, in display order for both layouts. The keys are LazyList item
 * keys, so they must be unique. They must also match the strings SettingsPane branches on, because
 * labelRes looks a key up with first() and throws NoSuchElementException for a key missing here.
 */
private val settingsPages = listOf(
    "language" to R.string.language,
    "playlists" to R.string.playlists,
    "device" to R.string.device,
    "hidden" to R.string.hidden_categories,
    "content" to R.string.settings_parental,
    "update" to R.string.app_update,
    "weather" to R.string.weather_location
)

/**
 * Screen entry point. initialPage picks the page shown first and the entry that receives focus,
 * and onBack is called for the system back action.
 */
@Composable
fun SettingsScreen(
    state: TvState,
    initialPage: String = "language",
    onBack: () -> Unit,
    onRefreshPlaylists: () -> Unit,
    onSelectPlaylist: (String) -> Unit
) {
    val colors = belrozoColors()
    val context = LocalContext.current
    // This cast throws ClassCastException if the application class is not BelrozoApplication.
    val app = context.applicationContext as BelrozoApplication
    val weather = rememberWeatherState(app.weather)
    // rememberSaveable keeps the chosen page across recreation. This includes the activity restart
    // that setApplicationLocales in LanguagePane usually triggers. initialPage only seeds the
    // value when nothing was saved.
    val page = rememberSaveable { mutableStateOf(initialPage) }
    // Remembered so the focus request targets the same requester that settingsScreenContent attaches.
    val contentFocus = remember { FocusRequester() }
    // Move focus into the settings pane once, when the screen is entered.
    LaunchedEffect(Unit) { contentFocus.requestFocus() }
    // Composed before any pane, so a BackHandler composed later inside it, such as the PIN pad's
    // in ContentPane, takes precedence while it is enabled.
    BackHandler(onBack = onBack)
    // The constraints scope supplies maxWidth and maxHeight, which settingsScreenContent reads as
    // its receiver to choose a layout. imePadding lifts the content above an on-screen keyboard.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .imePadding()
    ) {
        settingsScreenContent(
            state = state,
            application = app,
            colors = colors,
            onRefreshPlaylists = onRefreshPlaylists,
            onSelectPlaylist = onSelectPlaylist,
            selectedPage = page,
            weatherState = weather,
            initialPage = initialPage,
            onBack = onBack,
            focusRequester = contentFocus
        )
    }
}

// Playlists pane: heading, hint, refresh row, error and empty messages, and the list of playlists.
// The playlists are refreshed once when the pane first appears.
@Composable internal fun PlaylistsPane(
    state: TvState,
    colors: BelrozoColors, modifier: Modifier, refresh: () -> Unit, select: (String) -> Unit,
) {
    // Runs each time the pane enters composition. Switching to another page removes PlaylistsPane,
    // so coming back to it refreshes again.
    LaunchedEffect(Unit) {
        refresh()
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.playlists),
            color = colors.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            stringResource(R.string.playlists_hint),
            color = colors.secondary,
            fontSize = 14.sp,
        )

        // While a refresh is busy the row shows the loading label and is disabled, so this row
        // cannot start a second refresh until the first one ends.
        val refreshLabel = stringResource(if (state.playlistsBusy) R.string.loading else R.string.refresh)
        SettingsRow(refreshLabel, colors, Modifier.fillMaxWidth(), refresh, !state.playlistsBusy) {}

        // playlistsError holds a string resource id, not text.
        state.playlistsError?.let {
            Text(stringResource(it), color = colors.accent, fontSize = 14.sp)
        }
        // The empty message is suppressed while loading, so it does not flash before the first
        // result arrives.
        if (state.playlists.isEmpty() && !state.playlistsBusy) {
            Text(stringResource(R.string.playlists_empty), color = colors.secondary, fontSize = 16.sp)
        }

        // weight(1f) gives the list the height left in the column, so it scrolls inside the pane
        // instead of pushing the pane taller.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(2.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Playlist ids serve as item keys and must be unique, as LazyColumn requires.
            // PlaylistsPaneItem returns a lambda that is invoked with this item scope and the
            // index.
            items(state.playlists.size, key = { state.playlists[it].id }) { index ->
                PlaylistsPaneItem(state.playlists, state, colors, select)(this, index)
            }
        }
    }
}

// Pane listing the category types and, for the chosen type, the categories that can be hidden.

@Composable
private fun HiddenCategoriesPane(
    state: TvState,
    store: DeviceStore,
    colors: BelrozoColors,
    modifier: Modifier,
) {
    // Category type selected by the tabs. It is saveable, so the chosen tab survives recreation,
    // and it is passed to both the tab and category items.
    val typeState = rememberSaveable { mutableStateOf("live") }
    val selectedType by typeState
    // Keeps categories of the selected type with a non-null id, deduplicated by id with the first
    // occurrence kept. For example, live ids [a, a, null, b] give [a, b]. A null catalog gives an
    // empty list.
    val categories = state.catalog?.categories
        ?.filter { it.type == selectedType && it.id != null }
        ?.distinctBy { it.id }
        .orEmpty()
    // Tab keys must equal the type strings stored on categories, or the filter above matches
    // nothing.
    val typeTabs = listOf("live" to R.string.live_tv, "movies" to R.string.movies, "series" to R.string.series)
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.hidden_categories), color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.semantics { heading() })
        Text(stringResource(R.string.hidden_categories_hint), color = colors.secondary, fontSize = 14.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(typeTabs.size, key = { typeTabs[it].first }) { index ->
                HiddenTypeItemsContent(typeTabs, colors, typeState)(this, index)
            }
        }
        // The rows' toggle reads libraryScope with !!, so a null scope must fall into this branch,
        // even if categories exist.
        if (categories.isEmpty() || state.libraryScope == null) {
            Text(stringResource(R.string.hidden_categories_empty), color = colors.secondary, fontSize = 16.sp)
        } else {
            // Keying the list by type builds a fresh LazyColumn for each tab, so scroll position
            // and item state start over when the tab changes.
            key(selectedType) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(2.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The !! cannot throw because the filter dropped null ids, and distinctBy
                    // keeps the keys unique.
                    items(categories.size, key = { categories[it].id!! }) { index ->
                        HiddenCategoryItemsContent(categories, state, colors, store, typeState)(this, index)
                    }
                }
            }
        }
    }
}

// Language picker pane: lists the supported locales as radio-style rows, marks the
// current one, and draws a check mark beside the selected row.
@Composable
private fun LanguagePane(colors: BelrozoColors) {
    // The app's current locale; empty when the app follows the device's language.
    val current = AppCompatDelegate.getApplicationLocales()[0]?.language ?: ""
    // Must list the same tags as the options below. An app locale outside it, such as "fr", falls
    // back to the device entry.
    val supported = setOf("nl", "en", "tr", "de")
    // Example: an app locale of "tr-TR" has language "tr", which is supported, so the Türkçe row
    // is marked.
    val selected = current.takeIf { it in supported } ?: "" // "" = follow the device

    // The empty tag is the follow-the-device entry.
    val options = listOf(
        ""   to stringResource(R.string.device_language),
        "nl" to "Nederlands",
        "en" to "English",
        "tr" to "Türkçe",
        "de" to "Deutsch",
    )

    Text(
        text = stringResource(R.string.language_hint),
        color = colors.secondary,
        fontSize = 14.sp
    )

    options.forEach { (tag, label) ->
        val chosen = tag == selected
        SettingsRow(
            label = label,
            colors = colors,
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    // Written as this.selected because the local val selected would otherwise
                    // shadow the semantics property.
                    this.selected = chosen
                    role = Role.RadioButton
                },
            onClick = {
                if (!chosen) {
                    // forLanguageTags("") gives an empty list, which AppCompat treats as a reset
                    // to the system locale. Pressing the row that is already chosen does nothing.
                    AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
                }
            }
        ) {
            if (chosen) {
                // Draws a check mark from two round-capped strokes placed by fractions of the 22dp
                // box. A short stroke runs down to the corner at (0.4, 0.8), about 8.8dp by
                // 17.6dp, then a long stroke rises to (0.88, 0.22).
                Canvas(Modifier.size(22.dp)) {
                    val stroke = 2.5.dp.toPx()
                    drawLine(
                        colors.accent,
                        Offset(size.width * 0.15f, size.height * 0.55f),
                        Offset(size.width * 0.4f, size.height * 0.8f),
                        stroke, cap = StrokeCap.Round
                    )
                    drawLine(
                        colors.accent,
                        Offset(size.width * 0.4f, size.height * 0.8f),
                        Offset(size.width * 0.88f, size.height * 0.22f),
                        stroke, cap = StrokeCap.Round
                    )
                }
            }
        }
    }
}

/*
 * PIN entry screen with its dot indicators, digit keys and cancel action.
 */

@Composable
private fun PinPad(
    title: Int,
    error: Int?,
    colors: BelrozoColors,
    onCancel: () -> Unit,
    onComplete: (String) -> Unit
) {
    // Plain remember: a half-typed PIN is discarded if the pad leaves composition or the activity
    // is recreated.
    val pin = remember { mutableStateOf("") }
    var firstFocus = remember { FocusRequester() }
    // Keyed by title, so the "1" key regains focus each time the step changes, for example from
    // the new-PIN title to the confirm title.
    LaunchedEffect(title) {
        firstFocus.requestFocus()
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(title), color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // Four indicator dots.
        Row(
            modifier = Modifier.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Dots fill from the left, one per entered digit. "27" fills two of the four.
            repeat(4) { index ->
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(
                            if (index < readPin(pin).length) colors.text
                            else colors.secondary.copy(alpha = 0.35f)
                        )
                )
            }
        }
        // A blank space stands in when there is no error, so the line keeps its height and the
        // keys do not shift when an error appears.
        Text(
            error?.let { stringResource(it) } ?: " ",
            color = colors.accent,
            fontSize = 14.sp
        )
        // Three rows of three keys. Only '1' carries the focus requester that the effect above
        // targets.
        listOf("123", "456", "789").forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { d ->
                    BelrozoAction(
                        text = d.toString(),
                        colors = colors,
                        modifier = Modifier
                            .width(76.dp)
                            .then(if (d == '1') Modifier.focusRequester(firstFocus) else Modifier),
                        false,
                        onClick = remember(d, onComplete) { { pressDigitAction(d, onComplete, pin) } }
                    )
                }
            }
        }
        // The leading spacer is one key wide, so "0" sits under "8" and backspace under "9".
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.width(76.dp))
            BelrozoAction(
                text = "0",
                colors = colors,
                modifier = Modifier.width(76.dp),
                false,
                onClick = remember(onComplete) { { pressDigit(onComplete, pin, '0') } }
            )
            // Backspace removes the last digit. dropLast on an empty PIN returns an empty string,
            // so pressing it with no digits does nothing.
            BelrozoAction(
                text = "⌫",
                colors = colors,
                modifier = Modifier.width(76.dp),
                false,
                onClick = remember { { writePin(pin, readPin(pin).dropLast(1)) } }
            )
        }
        // 238dp equals three 76dp keys plus two 10dp gaps, so the cancel button spans the key grid
        // exactly.
        BelrozoAction(
            text = stringResource(R.string.pin_cancel),
            colors = colors,
            modifier = Modifier.width(238.dp),
            false,
            onClick = onCancel
        )
    }
}

/**
 * Read access to the pad's digit string, used for the dots and backspace.
 */
internal fun readPin(state: MutableState<String>): String = pinPadValue(state)

private fun pinPadValue(state: MutableState<String>): String {
    return state.value
}

// Appends a digit; once four digits are entered the PIN is cleared and handed to onComplete.
internal fun pressDigit(onComplete: (String) -> Unit, state: MutableState<String>, key: Char) {
    // A fifth digit is ignored. In practice the value is reset on reaching four, so this only
    // guards direct callers.
    if (pinPadValue(state).length >= 4) return
    state.value = pinPadValue(state) + key
    // Example: "123" plus '4' gives "1234". The state is cleared before onComplete runs, so the
    // dots empty and the pad is ready for another entry whatever the callback decides.
    if (pinPadValue(state).length == 4) {
        val pin = pinPadValue(state)
        state.value = ""
        onComplete(pin)
    }
}

/**
 * Same as pressDigit with the digit first, the argument order used by the digit key click handler.
 */
internal fun pressDigitAction(key: Char, onComplete: (String) -> Unit, state: MutableState<String>) {
    pressDigit(onComplete, state, key)
}

@Composable
internal fun SettingsSwitch(
    label: String,
    checked: Boolean,
    colors: BelrozoColors,
    modifier: Modifier,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The knob slides from 2dp to 22dp. With a 27dp knob on a 51dp track that leaves 2dp on the
    // left when off (2+27=29) and 2dp on the right when on (22+27=49).
    val knobOffset by animateDpAsState(if (checked) 22.dp else 2.dp, label = "switch-knob")
    // The switch keeps no state of its own. A click reports !checked, and the caller must pass the
    // new checked value back for the knob to move.
    SettingsRow(
        label = label,
        colors = colors,
        modifier = modifier.semantics {
            // Exposes the row as a switch with its on/off state to accessibility services, since
            // the visual track is plain boxes.
            role = Role.Switch
            toggleableState = ToggleableState(checked)
        },
        onClick = { onCheckedChange(!checked) },
        trailing = {
            Box(
                modifier = Modifier
                    .size(width = 51.dp, height = 31.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (checked) Color(0xFF34C759) else colors.secondary.copy(alpha = 0.4f))
            ) {
                Box(
                    modifier = Modifier
                        .offset(x = knobOffset)
                        .align(Alignment.CenterStart)
                        .size(27.dp)
                        .background(Color.White, CircleShape)
                )
            }
        }
    )
}

@Composable
internal fun SettingsRow(
    label: String,
    colors: BelrozoColors,
    modifier: Modifier,
    onClick: () -> Unit,
    enabled: Boolean = true,
    trailing: @Composable () -> Unit,
) {
    // Focus is shown by a 2dp border in the text color. focusedScale 1f keeps the row from
    // growing, and the container stays the same color in every state. The 56dp minimum height
    // keeps rows a uniform focus target.
    BelrozoButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = enabled,
        scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.98f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
        colors = ButtonDefaults.colors(
            containerColor = colors.elevated,
            contentColor = colors.text,
            focusedContainerColor = colors.elevated,
            focusedContentColor = colors.text,
            pressedContainerColor = colors.elevated,
            pressedContentColor = colors.text,
        ),
        border = ButtonDefaults.border(focusedBorder = Border(BorderStroke(2.dp, colors.text))),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // The label takes all free width, which pushes the trailing content to the end of the row.
        Text(text = label, modifier = Modifier.weight(1f))
        trailing()
    }
}

// Content of a settings row: the label fills the free width, the trailing content follows it.
@Composable
private fun SettingsRowLabel(text: String, trailing: @Composable () -> Unit) {
    // Same label-then-trailing arrangement as SettingsRow's content, but with no button, focus or
    // click handling.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium
        )
        trailing()
    }
}

// State accessors used by the panes of the settings screen.
internal fun settingsPage(state: MutableState<String>): String = state.value
internal fun setSettingsPage(state: MutableState<String>, value: String) { state.value = value }
private fun setHiddenCategoriesText(state: MutableState<String>, value: String) { state.value = value }
private fun isContentPaneEnabled(state: State<Boolean>): Boolean = state.value
private fun setContentPaneText(state: MutableState<String>, value: String) { state.value = value }
private fun setContentPaneStep(state: MutableState<PinStep>, value: PinStep) { state.value = value }
private fun setContentPaneSecondText(state: MutableState<String>, value: String) { state.value = value }
private fun setContentPaneNumber(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun setContentPaneInt(state: MutableIntState, value: Int) { state.intValue = value }
private fun setContentPaneLong(state: MutableLongState, value: Long) { state.longValue = value }
/**
 * Overwrites the pad's digit string. Backspace uses it with the shortened value.
 */
internal fun writePin(state: MutableState<String>, value: String) { state.value = value }
private fun settingsSwitchSize(state: State<Dp>): Dp = state.value

// Lays out the settings screen: in compact portrait the page strip sits above the
// detail pane, otherwise a page list sits beside it.
@Composable
fun BoxWithConstraintsScope.settingsScreenContent(
    state: TvState,
    application: BelrozoApplication,
    colors: BelrozoColors,
    onRefreshPlaylists: () -> Unit,
    onSelectPlaylist: (String) -> Unit,
    selectedPage: MutableState<String>,
    weatherState: WeatherState,
    initialPage: String,
    onBack: () -> Unit,
    focusRequester: FocusRequester,
) {
    // Both flags come from the current constraints. Portrait compact picks the strip layout, and
    // landscape compact only tightens paddings and widths in the side layout.
    val portraitCompact = isPortraitCompact(maxWidth, maxHeight)
    val landscapeCompact = isLandscapeCompact(maxWidth, maxHeight)
    // Throws NoSuchElementException for a key missing from settingsPages, which SettingsPane hits
    // when it draws the heading.
    val labelRes = { key: String -> settingsPages.first { it.first == key }.second }
    // The detail pane is shared by both layouts; only its modifier differs.
    val detailPane: @Composable (Modifier) -> Unit = { modifier ->
        SettingsPane(
            modifier = modifier,
            state = state,
            application = application,
            colors = colors,
            onRefreshPlaylists = onRefreshPlaylists,
            onSelectPlaylist = onSelectPlaylist,
            compact = landscapeCompact,
            section = selectedPage,
            labelRes = labelRes,
            weatherState = weatherState,
        )
    }
    if (portraitCompact) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BackButton(onBack)
                Spacer(Modifier.width(12.dp))
                Text(
                    stringResource(R.string.settings),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 22.sp,
                    color = colors.text,
                    modifier = Modifier.semantics { heading() },
                )
            }
            Spacer(Modifier.height(12.dp))
            // One background modifier shared by every chip in the strip.
            val itemBackground = Modifier.background(colors.surface, RoundedCornerShape(12.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Only the initial page receives the requester, so a focus request lands on that
                // item. If initialPage matches no page, no item carries it.
                items(settingsPages, key = { it.first }) { page ->
                    settingsPageItem(
                        colors = colors,
                        item = page,
                        modifier = itemBackground,
                        initialPage = initialPage,
                        focusRequester = if (page.first == initialPage) focusRequester else null,
                        selectedPage = selectedPage,
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // weight(1f) gives the pane the height below the strip, so its own scrolling or lazy
            // list has bounded height.
            detailPane(Modifier.fillMaxWidth().weight(1f))
        }
    } else {
        // The side layout uses 12dp outer padding when landscape compact and 24dp otherwise.
        Row(Modifier.fillMaxSize().padding(if (landscapeCompact) 12.dp else 24.dp)) {
            // The side list is 180dp wide when landscape compact and 250dp otherwise. The detail
            // pane takes the remaining width.
            Column(
                modifier = Modifier
                    .width(if (landscapeCompact) 180.dp else 250.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.surface),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(if (landscapeCompact) 8.dp else 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    BackButton(onBack)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        stringResource(R.string.settings),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 22.sp,
                        color = colors.text,
                        modifier = Modifier.weight(1f).semantics { heading() },
                    )
                }
                LazyColumn {
                    items(settingsPages, key = { it.first }) { page ->
                        settingsPageItem(
                            colors = colors,
                            item = page,
                            initialPage = initialPage,
                            focusRequester = if (page.first == initialPage) focusRequester else null,
                            selectedPage = selectedPage,
                            compact = landscapeCompact,
                        )
                    }
                }
            }
            Spacer(Modifier.width(if (landscapeCompact) 10.dp else 14.dp))
            // weight(1f) gives the pane all width left after the list and gap.
            detailPane(Modifier.weight(1f).fillMaxHeight())
        }
    }
}

// One page entry: a chip of the compact strip when given a modifier, otherwise a row of the side list.
@Composable
private fun LazyItemScope.settingsPageItem(
    colors: BelrozoColors,
    item: Pair<String, Int>,
    modifier: Modifier? = null,
    initialPage: String,
    focusRequester: FocusRequester?,
    selectedPage: MutableState<String>,
    compact: Boolean = false,
) {
    // Only the selected page's item attaches the requester, so the stand-in for the others is never used.
    val first = focusRequester ?: FocusRequester()
    // The chip and item builders take a list and return a lambda over item scope and index, so the
    // single page is wrapped in a one-element list and drawn at index 0.
    if (modifier != null) SettingsScreenChip(listOf(item), colors, modifier, initialPage, first, selectedPage)(this, 0)
    else SettingsScreenItem(listOf(item), colors, initialPage, first, compact, selectedPage)(this, 0)
}

// Draws the content of the selected settings section: the hidden categories, the playlists,
// or a scrollable column with a heading and the pane of that section (weather by default).
@Composable
private fun SettingsPane(
    state: TvState,
    application: BelrozoApplication,
    colors: BelrozoColors,
    onRefreshPlaylists: () -> Unit,
    onSelectPlaylist: (String) -> Unit,
    compact: Boolean,
    section: MutableState<String>,
    labelRes: (String) -> Int,
    weatherState: WeatherState,
    modifier: Modifier,
) {
    // These two panes return before the scrolling column. Each holds a LazyColumn with weight(1f),
    // which needs bounded height, and a LazyColumn inside verticalScroll would get unbounded
    // height and throw.
    if (section.value == "hidden") {
        HiddenCategoriesPane(state, application.store, colors, modifier)
        return
    }
    if (section.value == "playlists") {
        PlaylistsPane(state, colors, modifier, onRefreshPlaylists, onSelectPlaylist)
        return
    }
    val scrollState = rememberScrollState()
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .verticalScroll(scrollState)
            .padding(if (compact) 14.dp else 22.dp),
    ) {
        // The heading comes from settingsPages through labelRes, so it matches the page entry's
        // label.
        Text(stringResource(labelRes(section.value)), color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.semantics { heading() })
        // The else branch covers "weather". A key missing from settingsPages has already failed at
        // labelRes above.
        when (section.value) {
            "update" -> UpdatePane(this, colors)
            "language" -> LanguagePane(colors)
            "device" -> DeviceDetails(state, colors)
            "content" -> ContentPane(application.store, colors)
            else -> WeatherPane(this, application.weather, weatherState, colors)
        }
    }
}

/**
 * Adult-content switch guarded by an optional PIN, with set, change and remove actions. While a
 * PIN flow is open the pad replaces the whole pane.
 */
@Composable
private fun ContentPane(store: DeviceStore, colors: BelrozoColors) {
    // showAdult is collected as a StateFlow, so the switch follows the store even when it changes
    // elsewhere.
    val adult by store.showAdult.collectAsState()
    // Read from the store once, then updated by hand at each setPin call below, so the buttons
    // switch between set and change/remove immediately.
    var hasPin by remember { mutableStateOf(store.hasPin) }
    // PIN flow state. `purpose` drives the pad dialog: "show" reveals adult
    // content after entry, "set"/"change"/"remove" manage the stored PIN.
    var purpose by remember { mutableStateOf<String?>(null) }
    // All flow state uses plain remember. Attempts and lockedUntil last only while this pane stays
    // composed, and the open pad closes if the pane leaves composition.
    var step by remember { mutableStateOf(PinStep.VERIFY) }
    var newPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<Int?>(null) }
    var attempts by remember { mutableIntStateOf(0) }
    var lockedUntil by remember { mutableLongStateOf(0L) }

    // Starts a flow with a cleared candidate PIN and no error. attempts and lockedUntil carry over
    // between flows.
    fun open(newPurpose: String, firstStep: PinStep) {
        purpose = newPurpose; step = firstStep; newPin = ""; error = null
    }
    // BACK closes the pad.
    fun close() {
        purpose = null
        error = null
    }

    // Copied to a local val so the null check smart-casts. The delegated var cannot be smart-cast.
    val activePurpose = purpose
    if (activePurpose != null) {
        // Composed only while the pad is open, so back closes the pad rather than leaving the
        // screen. When the pad is closed, the screen-level handler applies again.
        BackHandler { close() }
        val title = when (step) {
            PinStep.VERIFY -> R.string.pin_enter
            PinStep.NEW -> R.string.pin_new
            PinStep.CONFIRM -> R.string.pin_confirm
        }
        // Brute-force lockout: after 3 wrong PINs, refuse for 60 s.
        PinPad(
            title = title,
            error = error,
            colors = colors,
            onCancel = ::close,
        ) { pin ->
            when (step) {
                PinStep.VERIFY -> {
                    // While locked, an entry is rejected without checking the PIN or counting an
                    // attempt.
                    if (System.currentTimeMillis() < lockedUntil) {
                        error = R.string.pin_locked
                    } else when {
                        // A correct PIN resets the failure count.
                        store.checkPin(pin) -> {
                            attempts = 0
                            // "change" reaches the else branch and restarts as "set" at NEW, so
                            // the new PIN is entered and confirmed without verifying again.
                            when (purpose) {
                                "show" -> {
                                    store.setShowAdult(true)
                                    close()
                                }
                                "remove" -> {
                                    store.setPin(null)
                                    hasPin = false
                                    close()
                                }
                                else -> open("set", PinStep.NEW) // verified "change"
                            }
                        }
                        else -> {
                            // Example: the third wrong entry resets attempts to 0 and sets
                            // lockedUntil to now plus 60000 ms. Once that time passes, three more
                            // tries are allowed before the next lockout.
                            attempts += 1
                            error = if (attempts >= 3) {
                                attempts = 0
                                lockedUntil = System.currentTimeMillis() + 60_000L
                                R.string.pin_locked
                            } else R.string.pin_wrong
                        }
                    }
                }
                // Holds the first entry. The title change refocuses the pad for the confirm step.
                PinStep.NEW -> {
                    newPin = pin
                    step = PinStep.CONFIRM
                    error = null
                }
                // On a mismatch the flow goes back to NEW, not CONFIRM, so both entries must be
                // typed again.
                PinStep.CONFIRM ->
                    if (pin == newPin) {
                        store.setPin(pin)
                        hasPin = true
                        close()
                    } else {
                        step = PinStep.NEW
                        newPin = ""
                        error = R.string.pin_mismatch
                    }
            }
        }
    } else {
        // Turning adult content OFF never needs the PIN; turning it ON does
        // while a PIN is set. With no PIN set, the switch works freely.
        fun toggleAdult(showIt: Boolean) {
            // Example: with a PIN set, turning the switch on opens the pad with purpose "show",
            // and the store is only changed after the PIN verifies.
            if (showIt && hasPin) open("show", PinStep.VERIFY) else store.setShowAdult(showIt)
        }

        Text(stringResource(R.string.hide_adult_hint), color = colors.secondary, fontSize = 14.sp)
        SettingsSwitch(
            label = stringResource(R.string.show_adult),
            checked = adult,
            colors = colors,
            modifier = Modifier.fillMaxWidth(),
            onCheckedChange = ::toggleAdult,
        )
        // With no PIN, only the set action is offered. Once a PIN exists, change and remove both
        // start with verification.
        if (!hasPin) {
            BelrozoAction(
                text = stringResource(R.string.pin_set),
                colors = colors,
                modifier = Modifier.fillMaxWidth(),
                false,
                onClick = { open("set", PinStep.NEW) },
            )
        } else {
            BelrozoAction(
                text = stringResource(R.string.pin_change),
                colors = colors,
                modifier = Modifier.fillMaxWidth(),
                false,
                onClick = { open("change", PinStep.VERIFY) },
            )
            BelrozoAction(
                text = stringResource(R.string.pin_remove),
                colors = colors,
                modifier = Modifier.fillMaxWidth(),
                false,
                onClick = { open("remove", PinStep.VERIFY) },
            )
        }
    }
}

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

internal val settingsPages = listOf(
    "language" to R.string.language,
    "playlists" to R.string.playlists,
    "device" to R.string.device,
    "hidden" to R.string.hidden_categories,
    "content" to R.string.settings_parental,
    "update" to R.string.app_update,
    "weather" to R.string.weather_location
)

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
    // rememberSaveable keeps the chosen page across recomposition and configuration changes, so
    // initialPage only seeds the first composition and later changes to it are ignored.
    val page = rememberSaveable { mutableStateOf(initialPage) }
    // Remembered so the focus request targets the same requester that SettingsContent attaches.
    val contentFocus = remember { FocusRequester() }
    // Move focus into the settings pane once, when the screen is entered.
    LaunchedEffect(Unit) { contentFocus.requestFocus() }
    // Routes system back to onBack instead of the default activity handling.
    BackHandler(onBack = onBack)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .imePadding()
    ) {
        SettingsContent(
            state = state,
            app = app,
            colors = colors,
            onRefreshPlaylists = onRefreshPlaylists,
            onSelectPlaylist = onSelectPlaylist,
            page = page,
            weather = weather,
            initialPage = initialPage,
            onBack = onBack,
            contentFocus = contentFocus
        )
    }
}

package com.belrozo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext

@Composable
fun DashboardScreen(
    state: TvState,
    onSelect: (String) -> Unit,
    retry: () -> Unit,
    onSettings: () -> Unit,
    onWeather: () -> Unit,
) {
    // Throws ClassCastException unless the application class is BelrozoApplication.
    val app = LocalContext.current.applicationContext as BelrozoApplication
    val weather = rememberWeatherState(app.weather)
    val colors = belrozoColors()

    DashboardHome(state, colors, weather, onWeather, onSelect, retry, onSettings)
}

@Composable
private fun DashboardHome(
    state: TvState,
    colors: BelrozoColors,
    weather: WeatherState,
    onWeather: () -> Unit,
    onSelect: (String) -> Unit,
    retry: () -> Unit,
    onSettings: () -> Unit,
) {
    // remember keeps one requester across recompositions, and LaunchedEffect(Unit) requests focus
    // only once, after the first frame has laid out the BoxWithConstraints content that attaches it.
    val requester = remember { FocusRequester() }
    // Move focus to the first item once the dashboard is shown
    LaunchedEffect(Unit) { withFrameNanos { }; requester.requestFocus() }
    BoxWithConstraints(Modifier.fillMaxSize().background(colors.background)) {
        // Passing this hands over the constraints scope so the content can size itself to the
        // available space.
        dashboardHomeContent(state, colors, retry, onSettings, weather, onWeather, requester, onSelect)
    }
}

/*
 * Builds the home screen of the TV dashboard with Jetpack Compose. The screen has a header with
 * brand, weather chip, clock and refresh and settings buttons, a heading with the catalog name,
 * three category cards, and a footer with load status, subscription status and device credentials.
 * DashboardScreen gets the weather state and theme colors and passes them, with the TvState and
 * the callbacks, to DashboardHome. DashboardHome owns a FocusRequester that is attached to the
 * first card and asks for focus after the first frame. The layout is chosen from the available
 * width, height and font scale. Icons are drawn on a Canvas from their type name, using
 * coordinates given as fractions of the canvas size.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.semantics.contentDescription
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.LocalContentColor
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import java.text.NumberFormat

/**
 * Public entry point: it only gathers app-scoped inputs and delegates. The retry callback becomes
 * the header refresh action. onSelect receives the card key "live", "movies" or "series".
 */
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
    // The weather object comes from the application, so this screen reads the same instance that
    // other parts of the app can read.
    val weather = rememberWeatherState(app.weather)
    val colors = belrozoColors()

    DashboardHome(state, colors, weather, onWeather, onSelect, retry, onSettings)
}

/**
 * Owns the focus state for the dashboard and the full-screen background. Everything else is laid
 * out by dashboardHomeContent inside the constraint box.
 */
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
    // BoxWithConstraints exposes maxWidth and maxHeight, which dashboardHomeContent reads to pick
    // one of its three layouts.
    BoxWithConstraints(Modifier.fillMaxSize().background(colors.background)) {
        dashboardHomeContent(state, colors, retry, onSettings, weather, onWeather, requester, onSelect)
    }
}

// Content placed inside the width-aware home box: brand, weather, clock, header actions,
// title, the category cards and the footer.
@Composable
private fun BoxWithConstraintsScope.dashboardHomeContent(
    state: TvState,
    colors: BelrozoColors,
    onRefresh: () -> Unit,
    onSettings: () -> Unit,
    weatherState: WeatherState,
    onWeatherClick: () -> Unit,
    requester: FocusRequester,
    onCategoryClick: (String) -> Unit,
) {
    // A font scale above 1.3 turns off both the slots and the wide layouts, so large text always
    // gets the stacked, scrolling layout.
    val largeFont = LocalDensity.current.fontScale > 1.3f
    // The flags give exactly three modes, because slots implies wide. For example, 960x540dp at
    // font scale 1.0 gives slots. 720x400dp gives compact, because the width is below 840. 540dp
    // wide gives the stacked mode, with both slots and compact false.
    val slots = maxWidth >= 840.dp && maxHeight >= 480.dp && !largeFont
    val wide = maxWidth >= 600.dp && !largeFont        // row: cards side-by-side
    val compact = !slots && wide
    // Only the slots mode fills the height and uses SpaceBetween to push the footer to the bottom.
    // The other two modes scroll and use fixed gaps. Padding is 20/16dp in compact mode, 28/32dp
    // when stacked and 40/32dp in slots mode.
    Column(
        Modifier
            .fillMaxSize()
            .then(if (!slots) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(horizontal = if (compact) 20.dp else if (!slots) 28.dp else 40.dp, vertical = if (compact) 16.dp else 32.dp),
        verticalArrangement = if (compact) Arrangement.spacedBy(16.dp) else if (!slots) Arrangement.spacedBy(32.dp) else Arrangement.SpaceBetween,
    ) {
        // This branch is the stacked mode, the case where wide is false.
        if (!slots && !compact) {
            // Narrow screens / large fonts: stacked header.
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The weighted Box takes the leftover width, which pushes the refresh and
                    // settings buttons to the right edge.
                    Box(Modifier.weight(1f)) { BelrozoBrand(colors, showVersion = true) }
                    DashboardHeaderActions(state.loading, colors, onRefresh, onSettings)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    WeatherChip(weatherState, colors, Modifier.weight(1f), onWeatherClick)
                    DashboardClock(colors)
                }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                // In compact mode the version is hidden and the clock drops its date, to save
                // width in the single header row.
                BelrozoBrand(colors, showVersion = !compact)
                // Weather gets the flex weight; the clock + buttons keep their natural
                // width on the right.
                WeatherChip(weatherState, colors, Modifier.weight(1f), onWeatherClick)
                Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 16.dp else 24.dp), verticalAlignment = Alignment.CenterVertically) {
                    DashboardClock(colors, showDate = !compact)
                    DashboardHeaderActions(state.loading, colors, onRefresh, onSettings)
                }
            }
        }

        // Spacing between the title block and the cards tightens from 22 to 12dp in compact mode.
        Column(verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 22.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp)) {
                // Marked as a heading so accessibility services can jump to it.
                Text(
                    stringResource(R.string.choose_watch),
                    color = colors.text,
                    fontSize = if (compact) 22.sp else 28.sp,
                    lineHeight = if (compact) 28.sp else 34.sp,
                    letterSpacing = (-0.6).sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.semantics { heading() },
                )
                // Catalog name, falling back to the generic "Library" label when missing or blank.
                Text(
                    state.catalog?.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.library),
                    color = colors.secondary,
                    fontSize = if (compact) 14.sp else 16.sp,
                    lineHeight = if (compact) 18.sp else 22.sp,
                    maxLines = if (compact || slots) 2 else Int.MAX_VALUE,
                )
            }

            // Each key does three jobs: it is the icon type for DashboardIcon, the section type
            // looked up by dashboardCount, and the value passed to onCategoryClick. The first
            // entry gets initial focus.
            val cards = listOf(
                "live" to stringResource(R.string.live_tv),
                "movies" to stringResource(R.string.movies),
                "series" to stringResource(R.string.series),
            )

            // Both branches attach the requester to the card at index 0 only. DashboardHome's
            // requestFocus depends on that node existing after the first frame.
            if (!wide) { // narrow: cards stacked one per row
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    cards.forEachIndexed { index, (key, label) ->
                        DashboardCard(key, label, dashboardCount(state, key), colors, Modifier.fillMaxWidth().then(if (index == 0) Modifier.focusRequester(requester) else Modifier), onClick = { onCategoryClick(key) })
                    }
                }
            } else { // wide: cards in a row
                // Equal weights give the three cards the same width. Top alignment keeps the rows
                // aligned when the cards grow past their minimum height by different amounts.
                Row(horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 20.dp), verticalAlignment = Alignment.Top) {
                    cards.forEachIndexed { index, (key, label) ->
                        DashboardCard(key, label, dashboardCount(state, key), colors, Modifier.weight(1f).then(if (index == 0) Modifier.focusRequester(requester) else Modifier), compact = compact, onClick = { onCategoryClick(key) })
                    }
                }
            }
        }

        // The footer measures its own width again, so it can stack even when the header above is
        // in a row.
        DashboardFooter(state, colors)
    }
}

/**
 * Status and credentials footer. It is public, so it can be reused outside this screen.
 */
@Composable
fun DashboardFooter(state: TvState, colors: BelrozoColors) {
    // The 600dp and 1.3 limits match the wide check in dashboardHomeContent. The <= here is the
    // opposite of the > used for largeFont there.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Side by side only when there is room and the font is not scaled up much; stacked otherwise.
        if (maxWidth >= 600.dp && LocalDensity.current.fontScale <= 1.3f) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The status text takes the flexible width. The credentials keep their natural
                // width on the right.
                DashboardStatus(state, colors, Modifier.weight(1f))
                DashboardCredentials(state, colors)
            }
        } else {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                DashboardStatus(state, colors)
                // Aligning the Box to End keeps the credentials on the right even in the stacked
                // column, which is start-aligned.
                Box(
                    modifier = Modifier
                        .align(Alignment.End),
                    contentAlignment = Alignment.TopStart
                ) {
                    DashboardCredentials(state, colors)
                }
            }
        }
    }
}

/**
 * Two right-aligned lines showing the MAC address and the device key.
 */
@Composable
private fun DashboardCredentials(
    state: TvState,
    colors: BelrozoColors
) {
    Column(
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A null or blank value is shown as a dash, so the label is never left dangling.
        Text(
            text = stringResource(R.string.mac_address) + ": " + (state.deviceIdentifier?.takeIf { it.isNotBlank() } ?: "—"),
            color = colors.secondary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        Text(
            text = stringResource(R.string.device_key) + ": " + (state.deviceKey?.takeIf { it.isNotBlank() } ?: "—"),
            color = colors.secondary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}

/**
 * One polite live-region line that joins the catalog load state and the subscription state.
 */
@Composable
private fun DashboardStatus(
    state: TvState,
    colors: BelrozoColors,
    modifier: Modifier = Modifier,
) {
    // The clock value is used only as a remember key. Each time it changes, remaining is
    // recomputed from System.currentTimeMillis(), so the countdown moves forward without other
    // state changes.
    val clock = rememberDeviceClock()
    val subscription = state.subscription
    val remaining = remember(subscription, clock) {
        subscription?.remaining(System.currentTimeMillis())
    }
    // A null subscription, or one with no result yet, shows the checking text. In the DAYS branch
    // remaining is smart-cast to non-null. For example, days 1 uses the singular string, and days
    // 5 is formatted into subscription_days.
    val subscriptionLabel = when (remaining?.status) {
        null -> stringResource(R.string.subscription_checking)
        SubscriptionStatus.UNKNOWN -> stringResource(R.string.subscription_unknown)
        SubscriptionStatus.NO_END_DATE -> stringResource(R.string.subscription_no_end)
        SubscriptionStatus.EXPIRED -> stringResource(R.string.subscription_expired)
        SubscriptionStatus.LAST_DAY -> stringResource(R.string.subscription_last_day)
        SubscriptionStatus.DAYS -> if (remaining.days == 1L) {
            stringResource(R.string.subscription_one_day)
        } else {
            stringResource(R.string.subscription_days, remaining.days)
        }
    }
    // The order sets priority: an error shows the partial-load text even while a refresh runs. A
    // section loading only counts when the main load is finished. The "== true" check treats a
    // missing catalog or missing sections as not loading.
    val catalogLabel = when {
        state.error != null -> stringResource(R.string.partial_load_error)
        state.loading -> stringResource(R.string.playlist_updating)
        state.catalog?.sections?.any { it.loading } == true -> stringResource(R.string.library_loading)
        else -> stringResource(R.string.playlist_connected)
    }
    // A polite live region lets accessibility services announce changes to the status text without
    // interrupting.
    Text(
        text = catalogLabel + " · " + subscriptionLabel,
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = colors.secondary,
        fontSize = 14.sp,
        lineHeight = 20.sp,
    )
}

/**
 * Refresh and settings buttons. The loading flag both relabels the refresh button and blocks
 * repeat requests.
 */
@Composable
private fun DashboardHeaderActions(
    loading: Boolean,
    colors: BelrozoColors,
    retry: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // The label is the only accessible text for the icon button, so screen readers hear it
        // switch to the refreshing text during a load.
        DashboardIconButton(
            icon = "refresh",
            label = stringResource(if (loading) R.string.refreshing else R.string.refresh),
            colors = colors,
            // Refresh requests are ignored while a refresh is already running.
            onClick = { if (!loading) retry() },
        )
        DashboardIconButton(
            icon = "settings",
            label = stringResource(R.string.settings),
            colors = colors,
            onClick = onSettings,
        )
    }
}

/**
 * Square icon-only button. It shows no visible text, so the label is exposed as its content
 * description.
 */
@Composable
private fun DashboardIconButton(
    icon: String,
    label: String,
    colors: BelrozoColors,
    onClick: () -> Unit,
) {
    // A 48dp box with 12dp padding leaves exactly 24dp, the size given to the icon below.
    BelrozoButton(
        onClick = onClick,
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = label },
        scale = ButtonDefaults.scale(focusedScale = 1.08f, pressedScale = 0.96f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(14.dp)),
        colors = ButtonDefaults.colors(
            containerColor = colors.elevated,
            contentColor = colors.text,
            focusedContainerColor = colors.text,
            focusedContentColor = colors.background,
            pressedContainerColor = colors.accent,
            pressedContentColor = colors.onAccent,
        ),
        border = ButtonDefaults.border(
            focusedBorder = Border(BorderStroke(2.dp, colors.text)),
        ),
        contentPadding = PaddingValues(12.dp),
    ) {
        // The icon takes the current content color instead of a fixed one, so it can follow the
        // button's focused and pressed content colors.
        DashboardIcon(icon, Modifier.size(24.dp), LocalContentColor.current)
    }
}

/**
 * Right-aligned time with a second line showing the date and zone, or only the zone when showDate
 * is false.
 */
@Composable
private fun DashboardClock(colors: BelrozoColors, showDate: Boolean = true) {
    val clock = rememberDeviceClock()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        // The clock supplies preformatted strings. This composable adds no formatting of its own.
        Text(clock.time, color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.Medium)
        Text(
            if (showDate) "${clock.date} · ${clock.zone}" else clock.zone,
            color = colors.secondary,
            fontSize = 12.sp,
        )
    }
}

// Draws a dashboard icon by its type name; unknown types get a play triangle.
@Composable
fun DashboardIcon(type: String, modifier: Modifier = Modifier, color: Color = Color(0xFFF5F5F7)) {
    // Every coordinate is a fraction of the canvas width or height, so each icon scales with its
    // modifier size. The default stroke is 6.5% of the width, for example 3.12px on a 48px canvas.
    Canvas(modifier = modifier) {
        val w = size.width; val h = size.height
        val stroke = Stroke(width = w * .065f, cap = StrokeCap.Round)
        when (type) {
            "refresh" -> {
                // The arc's center is at (0.5w, 0.56h) with radius 0.34. It starts at -46° and
                // sweeps 316° clockwise to the top, leaving a 44° gap at the upper right. The
                // filled arrowhead on the next line sits over that gap and points right.
                drawArc(color = color, startAngle = -46f, sweepAngle = 316f, useCenter = false, topLeft = Offset(w*.16f,h*.22f), size = Size(w*.68f,h*.68f), style = Stroke(width=w*.12f, cap=StrokeCap.Round))
                val p = Path().apply { moveTo(w*.45f,h*.065f); quadraticTo(w*.45f,h*.040f,w*.47f,h*.060f); lineTo(w*.65f,h*.215f); quadraticTo(w*.665f,h*.230f,w*.65f,h*.245f); lineTo(w*.47f,h*.400f); quadraticTo(w*.45f,h*.420f,w*.45f,h*.390f); close() }
                drawPath(p, color)
            }
            "settings" -> {
                // A thick ring has eight teeth. Each tooth is a rounded rectangle at the top,
                // rotated in 45° steps around the center. Each tooth overlaps the outer ring edge
                // at 0.125h so the gear reads as one shape.
                drawCircle(color, radius = w*.285f, center = Offset(w*.5f,h*.5f), style = Stroke(width = w*.18f))
                repeat(8) { idx ->
                    val angle = idx * 45f
                    rotate(angle, Offset(w*.5f,h*.5f)) { drawRoundRect(color, topLeft = Offset(w*.40f,h*.04f), size = Size(w*.20f,h*.24f), cornerRadius = CornerRadius(w*.025f)) }
                }
            }
            "device" -> { drawCircle(color, radius = w*.16f, center = Offset(w*.5f,h*.26f), style=stroke); val p=Path().apply { moveTo(w*.18f,h*.87f); cubicTo(w*.16f,h*.38f,w*.84f,h*.38f,w*.82f,h*.87f); close() }; drawPath(p,color,style=stroke) }
            "movies" -> {
                // The clapperboard is drawn as a body outline plus a slanted lid joined at the
                // body's top-left corner.
                drawRoundRect(color, topLeft = Offset(w*.12f,h*.35f), size = Size(w*.76f,h*.53f), cornerRadius = CornerRadius(w*.07f), style = stroke)
                val p = Path().apply { moveTo(w*.12f,h*.35f); lineTo(w*.08f,h*.18f); lineTo(w*.80f,h*.05f); lineTo(w*.86f,h*.22f); close() }
                drawPath(p, color, style = stroke)
                // Three diagonal stripes across the lid, each one shorter and further right than
                // the last.
                dashboardIconLine(w,h,color,.26f,.16f,.20f,.32f); dashboardIconLine(w,h,color,.48f,.12f,.41f,.28f); dashboardIconLine(w,h,color,.69f,.08f,.62f,.24f)
            }
            "series" -> { drawCircle(color, radius=w*.38f, center=Offset(w*.48f,h*.47f), style=stroke); listOf(.48f to .25f, .26f to .47f, .70f to .47f, .48f to .69f).forEach { (x,y)->drawCircle(color,radius=w*.07f,center=Offset(w*x,h*y)) }; drawCircle(color,radius=w*.035f,center=Offset(w*.48f,h*.47f)); dashboardIconLine(w,h,color,.86f,.48f,.86f,.92f) }
            "live" -> { drawRoundRect(color, topLeft=Offset(w*.12f,h*.27f), size=Size(w*.76f,h*.56f), cornerRadius=CornerRadius(w*.08f), style=stroke); dashboardIconLine(w,h,color,.36f,.10f,.50f,.26f); dashboardIconLine(w,h,color,.67f,.08f,.50f,.26f); dashboardIconLine(w,h,color,.28f,.84f,.28f,.94f); dashboardIconLine(w,h,color,.72f,.84f,.72f,.94f) }
            else -> { val p=Path().apply { moveTo(w*.24f,h*.12f); lineTo(w*.86f,h*.50f); lineTo(w*.24f,h*.88f); close() }; drawPath(p,color) }
        }
    }
}

// Draws a round-capped line between points given as fractions of the canvas size.
private fun DrawScope.dashboardIconLine(w: Float, h: Float, color: Color, x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(color, Offset(w*x1,h*y1), Offset(w*x2,h*y2), strokeWidth = w*.065f, cap = StrokeCap.Round)



// Status line for a catalog section: "loading" while it loads, otherwise its localized item count.
@Composable
private fun dashboardCount(state: TvState, type: String): String {
    // A missing section counts as 0 items and not loading. The count is grouped by the locale from
    // appLocale(), so 12345 becomes "12,345" in an English locale.
    val section = state.catalog?.sections?.firstOrNull { it.type == type }
    // A loading section shows the loading text instead of its possibly partial total.
    return if (section != null && section.loading) {
        stringResource(R.string.being_loaded)
    } else {
        stringResource(
            R.string.available_count,
            NumberFormat.getIntegerInstance(appLocale()).format(section?.total ?: 0),
        )
    }
}

/**
 * A category card with its icon, label and count line. Compact mode shrinks the minimum height,
 * padding, icon and text sizes.
 */
@Composable
private fun DashboardCard(
    type: String,
    label: String,
    subtitle: String,
    colors: BelrozoColors,
    modifier: Modifier,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // heightIn sets only a minimum height, so a card can grow for long labels. The focus colors
    // switch to the accent color, and a press shows the reverse of the normal text colors.
    BelrozoButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = if (compact) 116.dp else 178.dp),
        colors = ButtonDefaults.colors(
            containerColor = colors.surface,
            contentColor = colors.text,
            focusedContainerColor = colors.accent,
            focusedContentColor = colors.onAccent,
            pressedContainerColor = colors.text,
            pressedContentColor = colors.background,
        ),
        shape = ButtonDefaults.shape(RoundedCornerShape(22.dp)),
        scale = ButtonDefaults.scale(focusedScale = 1.035f, pressedScale = 0.98f),
        border = ButtonDefaults.border(focusedBorder = Border(BorderStroke(2.dp, colors.text))),
        contentPadding = PaddingValues(if (compact) 14.dp else 22.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 16.dp)) {
            // The icon is drawn in the card's content color, so it changes color together with the
            // text on focus.
            DashboardIcon(type = type, modifier = Modifier.size(if (compact) 36.dp else 44.dp), color = LocalContentColor.current)
            Column(verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 5.dp)) {
                Text(label, fontSize = if (compact) 20.sp else 24.sp, fontWeight = FontWeight.SemiBold, lineHeight = if (compact) 24.sp else 30.sp)
                Text(subtitle, fontSize = if (compact) 12.sp else 16.sp, lineHeight = if (compact) 16.sp else 22.sp)
            }
        }
    }
}

/**
 * Shows the portal URL, the device MAC address and the device key. Any of them may be null before
 * the device is registered.
 */
@Composable
fun DeviceDetails(state: TvState, colors: BelrozoColors) {
    // Public wrapper that supplies the constraint scope needed by DeviceDetailsContent.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (maxWidth >= 1040.dp) Modifier.widthIn(max = 1180.dp) else Modifier),
            verticalArrangement = Arrangement.Center,
        ) {
            // The portal line, the MAC address and the device key with their copy buttons.
            this@BoxWithConstraints.DeviceDetailsContent(state, colors)
        }
    }
}

// Device details section of the dashboard: the portal line, the MAC address and device key,
// and the copy hint. The credentials are stacked on narrow screens or with large font scales
// and placed side by side otherwise.
@Composable
private fun BoxWithConstraintsScope.DeviceDetailsContent(
    state: TvState,
    colors: BelrozoColors,
) {
    // This uses its own 520dp limit, not the 600dp used elsewhere. For example, 480dp wide, or any
    // font scale above 1.3, stacks the two credentials.
    val narrow = maxWidth < 520.dp || LocalDensity.current.fontScale > 1.3f
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Text(stringResource(R.string.manage_playlist), color = colors.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
        // A null or blank portal URL is replaced by a message asking for a refresh.
        Text(
            text = state.portalUrl?.takeIf { it.isNotBlank() } ?: stringResource(R.string.portal_unavailable_refresh),
            color = colors.secondary,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        )
        if (narrow) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // When stacked, each credential spans the full width.
                DeviceCredential(
                    label = stringResource(R.string.mac_address),
                    value = state.deviceIdentifier,
                    colors = colors,
                    modifier = Modifier.fillMaxWidth(),
                )
                DeviceCredential(
                    label = stringResource(R.string.device_key),
                    value = state.deviceKey,
                    colors = colors,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // In a row the MAC address gets 60% of the width and the key gets 40%. For
                // example, a 1000dp row minus the 16dp gap splits into 590.4dp and 393.6dp.
                DeviceCredential(
                    label = stringResource(R.string.mac_address),
                    value = state.deviceIdentifier,
                    colors = colors,
                    modifier = Modifier.weight(0.6f),
                )
                DeviceCredential(
                    label = stringResource(R.string.device_key),
                    value = state.deviceKey,
                    colors = colors,
                    modifier = Modifier.weight(0.4f),
                )
            }
        }
        // The hint is shown last, under both credentials, in every layout.
        Text(stringResource(R.string.copy_hint), color = colors.secondary, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

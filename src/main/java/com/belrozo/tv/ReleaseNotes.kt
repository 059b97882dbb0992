/*
 * Shows the app's release history as a vertical column: a heading and card for the version the
 * build reports, then a second heading and one card per earlier release from a fixed list. Every
 * card is a focusable rounded panel that outlines itself only while focused, so a D-pad can step
 * through the history with a visible selection. Cards receive already-resolved title and body
 * strings, and every title is formatted through the same version string resource.
 */
package com.belrozo.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Built-in release history: the installed version followed by previous releases. */
@Composable
fun ReleaseNotes() {
    val colors = belrozoColors()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The installed version appears here and in the card below. When it changes, the outgoing
        // version moves to the top of the list below.
        Text(stringResource(R.string.installed_release_notes, BuildConfig.VERSION_NAME),
            color = colors.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() })
        // The current card reads release_notes_current rather than a versioned resource, so its
        // text follows whatever VERSION_NAME the build carries.
        ReleaseNoteCard(stringResource(R.string.version, BuildConfig.VERSION_NAME),
            stringResource(R.string.release_notes_current))

        Text(stringResource(R.string.previous_releases), color = colors.secondary, fontSize = 16.sp,
            modifier = Modifier.semantics { heading() })
        // List order is display order, newest first; each pair links a typed version label to its
        // notes resource, e.g. "0.30.4" shows release_notes_0304, and only versions listed here
        // appear.
        listOf(
            "0.34.1" to R.string.release_notes_034,
            "0.33.1" to R.string.release_notes_033,
            "0.32.1" to R.string.release_notes_032,
            "0.31.1" to R.string.release_notes_031,
            "0.30.4" to R.string.release_notes_0304,
            "0.30.3" to R.string.release_notes_0303,
            "0.30.2" to R.string.release_notes_0302,
            "0.30.1" to R.string.release_notes_0301,
            "0.29.1" to R.string.release_notes_029,
            "0.28.1" to R.string.release_notes_028,
            "0.27.1" to R.string.release_notes_027,
            "0.26.1" to R.string.release_notes_026,
            "0.25.1" to R.string.release_notes_025,
            "0.23.1" to R.string.release_notes_023,
            "0.21.1" to R.string.release_notes_021,
            "0.20.1" to R.string.release_notes_020,
            "0.19.1" to R.string.release_notes_019,
            "0.18.1" to R.string.release_notes_018,
            "0.17.1" to R.string.release_notes_017,
            "0.16.1" to R.string.release_notes_016,
            "0.15.1" to R.string.release_notes_015,
            "0.14.1" to R.string.release_notes_014,
            "0.13.1" to R.string.release_notes_013,
            "0.12.1" to R.string.release_notes_012,
            "0.11.1" to R.string.release_notes_011,
            "0.10.1" to R.string.release_notes_010,
        ).forEach { (version, notes) ->
            ReleaseNoteCard(stringResource(R.string.version, version), stringResource(notes))
        }
    }
}

@Composable
private fun ReleaseNoteCard(title: String, body: String) {
    val colors = belrozoColors()
    // Plain remember gives each card its own focus flag; it is not kept across a configuration
    // change.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // onFocusChanged sits before focusable so it sees that focusable's focus, and padding comes
    // last so the text sits inside the painted background and border; unfocused, the border is
    // zero width in the background color, so nothing shows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.background, shape)
            .border(if (focused.value) 2.dp else 0.dp,
                if (focused.value) colors.text else colors.background, shape)
            .onFocusChanged { focused.value = it.isFocused }
            .focusable()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = colors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The larger line height spaces out the multi-line notes bodies.
        Text(body, color = colors.secondary, fontSize = 15.sp, lineHeight = 23.sp)
    }
}

/*
 * Checks for, downloads, verifies and installs app updates, and draws the settings page that
 * drives those steps. checkAppUpdate turns the backend's latest release into Available or Current.
 * downloadAppUpdate streams the APK into the cache while hashing it and keeps it only when the
 * digest matches. installAppUpdate hands the file to the package installer through a FileProvider
 * URI. UpdatePane calls them in that order through run(), which allows one step at a time and
 * turns UpdateException into error text.
 */
package com.belrozo.tv

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.tv.material3.Text
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

// Asks the backend for the latest release; a 404 (nothing published) and failures become UpdateException.
internal suspend fun checkAppUpdate(api: BelrozoApi, token: String): UpdateCheck {
    // JSON errors count as an invalid answer, API and network errors as a failed check, and a null
    // result as nothing published.
    val update = try {
        api.latestAppUpdate(token)
    } catch (error: JSONException) {
        throw UpdateException(R.string.update_invalid)
    } catch (error: ApiException) {
        throw UpdateException(R.string.update_check_error)
    } catch (error: IOException) {
        throw UpdateException(R.string.update_check_error)
    } ?: throw UpdateException(R.string.update_not_published)
    // Only a strictly higher versionCode is offered: installed 42 and backend 42 give Current.
    return if (update.versionCode > BuildConfig.VERSION_CODE) UpdateCheck.Available(update) else UpdateCheck.Current
}

// Downloads the release with the device token into the cache and keeps it only when its SHA-256 matches.
internal suspend fun downloadAppUpdate(context: Context, api: BelrozoApi, token: String, update: AppUpdate): File =
    withContext(Dispatchers.IO) {
        // One file per versionCode, so downloading the same release again overwrites it.
        val file = File(context.cacheDir, "belrozo-${update.versionCode}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            val connection = (URL(api.appDownloadUrl(update.versionCode)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 60_000
                setRequestProperty("Authorization", "Bearer $token")
            }
            // A 404 has its own message; any other status outside 200..299 carries the status
            // code.
            when (val status = connection.responseCode) {
                404 -> throw UpdateException(R.string.update_not_found)
                !in 200..299 -> throw UpdateException(R.string.download_http_error, status)
            }
            // DigestInputStream feeds the digest during the copy, so the file is hashed without a
            // second read.
            DigestInputStream(connection.inputStream, digest).use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (error: IOException) {
            // A partial file is removed before the error is reported.
            file.delete()
            throw UpdateException(R.string.update_download_error)
        }
        // Each byte becomes two lowercase hex digits (-1 gives ff, 10 gives 0a), and the
        // comparison is case-sensitive, so the backend's sha256 must be lowercase hex.
        if (digest.digest().joinToString("") { "%02x".format(it) } != update.sha256) {
            file.delete()
            throw UpdateException(R.string.update_checksum_error)
        }
        file
    }

// Hands the verified file to the system installer; false when the install permission is still missing.
internal fun installAppUpdate(context: Context, file: File): Boolean {
    // From Android 8 on, the app needs the per-app unknown-sources permission; older versions skip
    // the check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) return false
    // The authority is the package name plus .fileprovider, which has to match the FileProvider
    // the app declares.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    try {
        // The read grant lets the installer open the content URI.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    } catch (error: ActivityNotFoundException) {
        throw UpdateException(R.string.installer_error)
    }
    return true
}

// Update page: check, download and verify, install, and the release notes. It draws into the
// settings column it is given.
@Composable
@Suppress("UNUSED_PARAMETER")
fun UpdatePane(column: ColumnScope, colors: BelrozoColors) {
    val context = LocalContext.current
    val app = context.applicationContext as BelrozoApplication
    val scope = rememberCoroutineScope()
    var updateCheck by remember { mutableStateOf<UpdateCheck?>(null) }
    var busy by remember { mutableStateOf<Int?>(null) }
    var file by remember { mutableStateOf<File?>(null) }
    var error by remember { mutableStateOf<UiText?>(null) }
    var needsPermission by remember { mutableStateOf(false) }
    var installing by remember { mutableStateOf(false) }
    var showNotes by remember { mutableStateOf(false) }

    // After a call, exactly one of needsPermission and installing is true; an installer error
    // leaves both unchanged and sets the error.
    fun install(target: File) {
        try {
            needsPermission = !installAppUpdate(context, target)
            installing = !needsPermission
        } catch (failure: UpdateException) {
            error = failure.uiText
        }
    }
    // One step at a time: clicks while a step runs are ignored.
    fun run(status: Int, work: suspend () -> Unit) {
        // busy holds the string resource of the running step and doubles as the status text.
        if (busy != null) return
        busy = status
        error = null
        // The step is launched in the composition's scope, so leaving the page cancels it; finally
        // clears busy in every case.
        scope.launch {
            try {
                work()
            } catch (failure: UpdateException) {
                error = failure.uiText
            } finally {
                busy = null
            }
        }
    }

    Text(stringResource(R.string.update_explanation), color = colors.secondary, fontSize = 14.sp)
    val current = updateCheck
    val status = busy
    Text(
        when {
            status != null -> stringResource(status)
            file != null -> stringResource(R.string.update_ready_install)
            current is UpdateCheck.Available -> stringResource(R.string.update_available, current.update.versionName)
            current == UpdateCheck.Current -> stringResource(R.string.update_current)
            else -> stringResource(R.string.update_ready_check, BuildConfig.VERSION_NAME)
        },
        color = colors.text,
        fontSize = 16.sp,
    )
    val ready = file
    // The main button follows the state: install a ready file, download an available release, or
    // check.
    if (ready != null) {
        BelrozoAction(stringResource(R.string.install), colors, Modifier.fillMaxWidth(), primary = true) { install(ready) }
    } else if (current is UpdateCheck.Available) {
        BelrozoAction(stringResource(R.string.download_install), colors, Modifier.fillMaxWidth(), primary = true) {
            run(R.string.update_downloading) {
                val downloaded = downloadAppUpdate(context, app.api, app.store.token.orEmpty(), current.update)
                // The file is kept, so the Install button can retry, for example after the
                // permission is granted.
                file = downloaded
                install(downloaded)
            }
        }
    } else {
        BelrozoAction(stringResource(R.string.check_updates), colors, Modifier.fillMaxWidth(), primary = true) {
            run(R.string.update_checking) { updateCheck = checkAppUpdate(app.api, app.store.token.orEmpty()) }
        }
    }
    if (needsPermission) {
        Text(stringResource(R.string.install_permission_hint), color = colors.secondary, fontSize = 14.sp)
        BelrozoAction(stringResource(R.string.allow_install), colors, Modifier.fillMaxWidth(), primary = false) {
            // Opens the system screen for this package's unknown-sources permission; the user then
            // presses Install again.
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
        }
    }
    if (installing) {
        Text(stringResource(R.string.install_confirmation), color = colors.secondary, fontSize = 14.sp)
    }
    // The last step's error; run() clears it when the next step starts.
    error?.let { Text(it.resolve(), color = colors.accent, fontSize = 14.sp) }
    BelrozoAction(
        stringResource(if (showNotes) R.string.hide_release_notes else R.string.whats_new),
        colors,
        Modifier.fillMaxWidth(),
        primary = false,
    ) { showNotes = !showNotes }
    if (showNotes) ReleaseNotes()
}

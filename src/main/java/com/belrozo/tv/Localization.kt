/*
 * Gives the first locale of the current Compose configuration, or English when that list is empty.
 */
package com.belrozo.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.os.ConfigurationCompat
import java.util.Locale

@Composable
fun appLocale(): Locale =
    ConfigurationCompat.getLocales(LocalConfiguration.current)[0] ?: Locale.ENGLISH

package com.belrozo.tv

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** A string resource plus arguments, resolved inside Compose. */
data class UiText(@StringRes val id: Int, val arguments: List<Any> = emptyList()) {
    /**
     * The list is spread as varargs so each element fills one format placeholder.
     */
    @Composable fun resolve(): String = stringResource(id, *arguments.toTypedArray())
}

package com.belrozo.tv

import androidx.annotation.StringRes

/** An update failure, carrying a localizable message. */
class UpdateException(@StringRes id: Int, vararg arguments: Any) : Exception() {
    /**
     * Stored as a list so UiText equality compares the arguments by content.
     */
    val uiText = UiText(id, arguments.toList())
}

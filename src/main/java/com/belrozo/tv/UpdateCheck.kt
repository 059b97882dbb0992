package com.belrozo.tv

/**
 * Sealed, so a when over the result must handle both outcomes.
 */
sealed interface UpdateCheck {
    /** The installed copy is already the newest release. */
    data object Current : UpdateCheck

    /** A newer release is available. */
    data class Available(val update: AppUpdate) : UpdateCheck
}

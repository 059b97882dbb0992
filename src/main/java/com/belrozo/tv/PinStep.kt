/*
 * Declares three PIN steps, with ordinals in the order VERIFY, NEW, CONFIRM.
 */
package com.belrozo.tv

internal enum class PinStep {
    VERIFY,
    NEW,
    CONFIRM,
}

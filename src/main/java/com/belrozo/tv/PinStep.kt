package com.belrozo.tv

/**
 * Stages of the PIN flow. Declaration order fixes each ordinal.
 */
private enum class PinStep {
    VERIFY,
    NEW,
    CONFIRM,
}

package com.belrozo.tv

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
internal fun ContentPane(store: DeviceStore, colors: BelrozoColors) {
    val adult by store.showAdult.collectAsState()
    // Snapshot of the store, updated by hand when a PIN is set or removed below, so the buttons
    // switch without re-reading the store.
    var hasPin by remember { mutableStateOf(store.hasPin) }
    // PIN flow state. `purpose` drives the pad dialog: "show" reveals adult
    // content after entry, "set"/"change"/"remove" manage the stored PIN.
    var purpose by remember { mutableStateOf<String?>(null) }
    var step by remember { mutableStateOf(PinStep.VERIFY) }
    var newPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<Int?>(null) }
    // Neither `attempts` nor `lockedUntil` is cleared by close() or open(), so closing and
    // reopening the pad keeps the count and any running lockout.
    var attempts by remember { mutableIntStateOf(0) }
    var lockedUntil by remember { mutableLongStateOf(0L) }

    fun open(p: String, s: PinStep) {
        purpose = p; step = s; newPin = ""; error = null
    }
    // BACK closes the pad.
    fun close() {
        purpose = null
        error = null
    }

    // Copied into a local val so the null check smart-casts; `purpose` is a delegated var and
    // cannot be smart-cast.
    val activePurpose = purpose
    if (activePurpose != null) {
        // Registered only while the pad is shown, so BACK behaves normally otherwise.
        BackHandler { close() }
        val title = when (step) {
            PinStep.VERIFY -> R.string.pin_enter
            PinStep.NEW -> R.string.pin_new
            PinStep.CONFIRM -> R.string.pin_confirm
        }
        // Brute-force lockout: after 3 wrong PINs, refuse for 60 s.
        PinPad(
            title = title,
            error = error,
            colors = colors,
            onCancel = ::close,
        ) { pin ->
            when (step) {
                PinStep.VERIFY -> {
                    if (System.currentTimeMillis() < lockedUntil) {
                        error = R.string.pin_locked
                    } else when {
                        store.checkPin(pin) -> {
                            attempts = 0
                            // Any purpose other than "show" or "remove" (that is, "change") goes
                            // on to entering a new PIN under purpose "set".
                            when (purpose) {
                                "show" -> {
                                    store.setShowAdult(true)
                                    close()
                                }
                                "remove" -> {
                                    store.setPin(null)
                                    hasPin = false
                                    close()
                                }
                                else -> open("set", PinStep.NEW) // verified "change"
                            }
                        }
                        else -> {
                            attempts += 1
                            error = if (attempts >= 3) {
                                attempts = 0
                                // The counter resets here, so once the 60 000 ms pass, three more
                                // tries are allowed before the next lockout. Entries made while
                                // locked are refused at the check above and never add to
                                // `attempts`.
                                lockedUntil = System.currentTimeMillis() + 60_000L
                                R.string.pin_locked
                            } else R.string.pin_wrong
                        }
                    }
                }
                PinStep.NEW -> {
                    // The first entry is only held here. Nothing is written to the store until
                    // CONFIRM matches it.
                    newPin = pin
                    step = PinStep.CONFIRM
                    error = null
                }
                PinStep.CONFIRM ->
                    if (pin == newPin) {
                        store.setPin(pin)
                        hasPin = true
                        close()
                    } else {
                        // On a mismatch both entries are thrown away, and the user starts again
                        // from NEW.
                        step = PinStep.NEW
                        newPin = ""
                        error = R.string.pin_mismatch
                    }
            }
        }
    } else {
        // Turning adult content OFF never needs the PIN; turning it ON does
        // while a PIN is set. With no PIN set, the switch works freely.
        fun toggleAdult(showIt: Boolean) {
            if (showIt && hasPin) open("show", PinStep.VERIFY) else store.setShowAdult(showIt)
        }

        Text(stringResource(R.string.hide_adult_hint), color = colors.secondary, fontSize = 14.sp)
        SettingsSwitch(
            label = stringResource(R.string.show_adult),
            checked = adult,
            colors = colors,
            modifier = Modifier.fillMaxWidth(),
            onCheckedChange = ::toggleAdult,
        )
        if (!hasPin) {
            BelrozoAction(
                text = stringResource(R.string.pin_set),
                colors = colors,
                modifier = Modifier.fillMaxWidth(),
                false,
                onClick = { open("set", PinStep.NEW) },
            )
        } else {
            BelrozoAction(
                text = stringResource(R.string.pin_change),
                colors = colors,
                modifier = Modifier.fillMaxWidth(),
                false,
                onClick = { open("change", PinStep.VERIFY) },
            )
            BelrozoAction(
                text = stringResource(R.string.pin_remove),
                colors = colors,
                modifier = Modifier.fillMaxWidth(),
                false,
                onClick = { open("remove", PinStep.VERIFY) },
            )
        }
    }
}

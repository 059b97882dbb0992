/*
 * Hosts the Compose TV screen and turns channel up/down keys into +1/-1 calls on a handler
 * installed from outside. onCreate builds MainViewModel from the application's api and store,
 * collects its state lifecycle-aware and hands it to BelrozoScreen.
 */
package com.belrozo.tv

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

class MainActivity : AppCompatActivity() {
    /**
     * While null, channel keys fall through to default handling.
     */
    internal var onChannelKey: ((Int) -> Unit)? = null

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP -> 1
            KeyEvent.KEYCODE_CHANNEL_DOWN -> -1
            else -> return super.dispatchKeyEvent(event)
        }
        val handler = onChannelKey ?: return super.dispatchKeyEvent(event)
        // Only the initial press is forwarded; repeats are swallowed.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            handler(direction)
        }
        // Once a handler is set, every channel key event is consumed, including key-up and
        // repeats.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as BelrozoApplication
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // The factory runs only when no stored MainViewModel exists, so recomposition and
                // configuration changes reuse one instance.
                val viewModel: MainViewModel = viewModel(
                    factory = object : ViewModelProvider.Factory {
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>): T =
                            MainViewModel(app.api, app.store) as T
                    },
                )
                // Collection pauses while the lifecycle is below STARTED.
                val state by viewModel.state.collectAsStateWithLifecycle()
                BelrozoScreen(state, viewModel)
            }
        }
    }
}

/*
 * Extends Media3's PlayerView and feeds every touch to a GestureDetector ahead of normal dispatch.
 * When enabled, a double tap calls onDoubleTapSeek with the side that was tapped.
 */
package com.belrozo.tv

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.media3.ui.PlayerView

/**
 * PlayerView inflated from R.layout.player_view. While double-tap seeking is enabled, a double tap
 * on the right half reports a forward seek and one on the left half a backward seek.
 */
class SeekGesturePlayerView(context: Context, attrs: AttributeSet?) : PlayerView(context, attrs) {
    var onDoubleTapSeek: ((forward: Boolean) -> Unit)? = null
    private var doubleTapSeekEnabled = false
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!doubleTapSeekEnabled) return false
            // A tap at or right of the midpoint counts as forward: on a 1920-wide view, x = 960
            // seeks forward.
            onDoubleTapSeek?.invoke(e.x >= width / 2f)
            return true
        }
    })

    fun setDoubleTapSeekEnabled(enabled: Boolean) {
        doubleTapSeekEnabled = enabled
    }

    // Touches are seen here before the controller's own views can consume them.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector's result is ignored, so the controller still receives every event,
        // including double taps.
        gestures.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}

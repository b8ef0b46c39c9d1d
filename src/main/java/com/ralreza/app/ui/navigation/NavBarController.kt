package com.ralreza.app.ui.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Scroll-driven auto-hide for the navigation bar with hysteresis: the bar
 * hides only after an accumulated downward scroll past [THRESHOLD] and is
 * revealed by an equal accumulated upward scroll or any return to the very
 * top.
 */
class NavBarController {
    var hidden: Boolean by mutableStateOf(false)
        private set

    private var lastOffset = 0f
    private var accumulated = 0f

    fun onScroll(offset: Int) {
        // An offset at or below zero counts as the top, so the state resets and accumulation
        // restarts from there.
        if (offset <= 0) {
            lastOffset = 0f; accumulated = 0f
            if (hidden) hidden = false
            return
        }
        val d = offset - lastOffset
        lastOffset = offset.toFloat()
        // The clamp bounds the backlog: scrolling on after hiding stores at most 300, so revealing
        // needs at most 322 upward.
        accumulated = (accumulated + d).coerceIn(-300f, 300f)
        if (accumulated > THRESHOLD && !hidden) {
            hidden = true; accumulated = 0f
        } else if (accumulated < -THRESHOLD && hidden) {
            hidden = false; accumulated = 0f
        }
    }

    fun show() {
        hidden = false; lastOffset = 0f; accumulated = 0f
    }

    private companion object { const val THRESHOLD = 22f }
}

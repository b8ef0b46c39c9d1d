package com.ralreza.app.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Shared state for the elastic overscroll effect: the current rendered pull along
 * this axis, plus gated unwind-toward-rest and a damped spring settle on release.
 */
internal class ElasticState(
    private val scope: CoroutineScope,
    private val maxPull: Float,
) {
    /** Rendered elastic displacement; sign = direction (+top/-bottom). */
    var pull by mutableFloatStateOf(0f)
        /**
         * Only dragBy, unwindBy and settle write this.
         */
        private set

    private var settleJob: Job? = null

    fun stopSettle() {
        if (settleJob?.isActive == true) {
            settleJob?.cancel()
            settleJob = null
        }
    }

    /** Drag the displacement further out, with diminishing resistance as it grows. */
    fun dragBy(delta: Float): Float {
        // This is the share of travel left. With maxPull 132 and pull 66 it is 0.5, so a delta of
        // 10 moves 2.75. The 0.04 floor keeps a little movement near the limit, and the clamp
        // below stops it at maxPull.
        val remaining = (maxPull - abs(pull)) / maxPull
        val step = delta * DRAG_FACTOR * remaining.coerceIn(0.04f, 1f)
        val clamped = (pull + step).coerceIn(-maxPull, maxPull)
        // The caller reports this as consumed scroll, so clamped-off delta stays available.
        val actual = clamped - pull // only consume what actually moved
        pull = clamped
        return actual
    }

    /** Reverse an existing pull toward 0; returns the scroll distance consumed in so
     * the content does NOT move (no double-move). Never crosses/moves beyond 0. */
    fun unwindBy(delta: Float): Float {
        val target = pull + delta
        // The sign of pull picks the side. The clamp stops the unwind at 0 and takes nothing that
        // would pull further out, which the caller then hands to dragBy.
        val clamped = if (pull > 0f) target.coerceIn(0f, pull) else target.coerceIn(pull, 0f)
        val actual = clamped - pull
        pull = clamped
        return actual
    }

    /** Physics settle to rest (called on any elastic release). */
    fun settle() {
        if (pull == 0f) return // not pulled: no spring
        // Repeated release calls, from pointer-up and onPostFling, leave a running spring alone.
        if (settleJob?.isActive == true) return
        settleJob = scope.launch {
            // The spring starts from the current pull. If it is cancelled, pull keeps its last
            // animated value.
            animate(
                initialValue = pull,
                targetValue = 0f,
                animationSpec = spring(
                    dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessMediumLow,
                ),
            ) { value, _ -> pull = value }
        }
    }
}

package com.ralreza.app.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/** Fraction of the user's scroll delta we elastically move per axis once past the edge. */
internal const val DRAG_FACTOR = 0.55f

/** Maximum visual stretch along the scroll axis (~5%). */
private const val MAX_STRETCH = 0.05f

private val DEFAULT_MAX_PULL: Dp = 132.dp

/**
 * Bouncy overscroll for the [scrollState]: when the user scrolls past the top or
 * bottom edge, the content stretches and springs back on release.
 *
 * Apply it to the [ScrollState]'s owning `Modifier.verticalScroll(...)` chain.
 */
fun Modifier.elasticOverscroll(
    scrollState: ScrollState,
    maxPull: Dp = DEFAULT_MAX_PULL,
): Modifier = composed {
    val density = LocalDensity.current
    // The floor of 1 keeps maxPull non-zero, since ElasticState.dragBy divides by it.
    val maxPullPx = with(density) { maxPull.toPx() }.coerceAtLeast(1f)
    val scope = rememberCoroutineScope()
    // A new state, starting at zero pull, is made whenever the scroll state or pull limit changes.
    val state = remember(scrollState, maxPullPx) { ElasticState(scope, maxPullPx) }

    val connection = remember(state, scrollState) {
        object : NestedScrollConnection {
            // Runs before each scroll delta (single-axis vertical): consume any
            // pull-reversal, and overflow past an edge as extra elastic pull.
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only finger-driven deltas stretch. Fling deltas pass through, so a fling never
                // adds pull.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                val dy = available.y
                if (dy == 0f) return Offset.Zero
                // A new drag takes over from a running spring at whatever pull it had reached.
                state.stopSettle()

                // Reverse an existing pull toward rest first.
                if (state.pull != 0f) {
                    // Any pull left absorbs the delta first, so the content does not scroll. If
                    // the pull reaches 0 partway, only the used part is consumed and the rest
                    // scrolls the content.
                    val consumed = state.unwindBy(dy)
                    if (consumed != 0f) return Offset(0f, consumed)
                }

                // Reading false here means the content is at the top.
                val canBack = scrollState.canScrollBackward // above the top
                val canFwd = scrollState.canScrollForward   // below the bottom
                // Drag down (dy > 0) against the top edge, or drag up (dy < 0)
                // against the bottom edge → stretch elastically.
                return if ((dy > 0f && !canBack) || (dy < 0f && !canFwd)) {
                    Offset(0f, state.dragBy(dy))
                } else {
                    Offset.Zero
                }
            }

            // Runs after content scroll: if it hit an edge mid-gesture, the
            // leftover travels here → keep driving the elastic pull.
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                val dy = available.y
                if (dy == 0f) return Offset.Zero
                // Whatever the content could not use becomes pull. The sign of dy picks the edge.
                return Offset(0f, state.dragBy(dy))
            }

            // Claim any fling while elastically stretched, so the content
            // doesn't fling underneath our transform.
            // Untouched when nothing is pulled.
            override suspend fun onPreFling(available: Velocity): Velocity =
                if (state.pull == 0f) Velocity.Zero else available

            override suspend fun onPostFling(
                consumed: Velocity,
                available: Velocity,
            ): Velocity {
                // This is a no-op when there is no pull or a spring is already running.
                state.settle()
                return Velocity.Zero
            }
        }
    }

    this
        .nestedScroll(connection)
        // Settle on the finger lifting. This reads raw pointer state and never
        // consumes.
        .pointerInput(state) {
            awaitPointerEventScope {
                while (true) {
                    // The Final pass sees the event after other handlers and consumes nothing.
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    // Settling begins only once every pointer is up.
                    if (event.changes.none { it.pressed }) state.settle()
                }
            }
        }
        .graphicsLayer {
            // The floor avoids dividing by zero before layout.
            val h = size.height.coerceAtLeast(1f)
            // For example, pull 132px on a 1000px height gives fraction 0.132, then 0.099, capped
            // to 0.05, so scaleY is 1.05.
            val fraction = (abs(state.pull) / h).coerceIn(0f, 1f)
            // Extra stretch past 1, capped at MAX_STRETCH.
            val extra = (fraction * 0.75f).coerceAtMost(MAX_STRETCH)
            // Anchor the stretch to the pulled edge.
            transformOrigin = TransformOrigin(0.5f, if (state.pull >= 0f) 0f else 1f)
            scaleY = 1f + extra
        }
}

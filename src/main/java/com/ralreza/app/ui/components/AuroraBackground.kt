/*
 * Paints a full-size backdrop: a three-stop vertical gradient from the current palette, with three
 * soft radial glows on top whose centers move slowly. One infinite transition drives two floats,
 * drift and drift2, and each glow center mixes both, so the glows wander on different paths. Glow
 * colors and opacities come from the palette, and the opacities are slightly higher when the
 * palette is dark.
 */
package com.ralreza.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.ralreza.app.ui.theme.LocalPalette

@Composable
fun AuroraBackground(modifier: Modifier = Modifier, animated: Boolean = true) {
    val palette = LocalPalette.current
    val transition = rememberInfiniteTransition(label = "aurora")
    // Runs from 0 to 1 and back, so one round trip takes 42 s. When not animated the transition
    // still exists, but both ends are the same value, so the glows stand still.
    val drift by transition.animateFloat(
        initialValue = 0f,
        targetValue = if (animated) 1f else 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (animated) 21_000 else 1, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "drift",
    )
    // Starts at 1 and falls to 0 over 27 s, then reverses, so it runs against drift and drifts out
    // of step with it; when not animated, both ends are 1 and the value stays at 1.
    val drift2 by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (animated) 0f else 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (animated) 27_000 else 1, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "drift2",
    )
    // The gradient is drawn first, so the glows blend over it; each glow's radius scales with
    // width only, so on tall screens the glows do not reach the lower parts.
    Canvas(modifier = modifier.fillMaxSize()) {
        drawRect(
            brush = Brush.verticalGradient(
                listOf(
                    palette.backgroundTop,
                    palette.backgroundMiddle,
                    palette.backgroundBottom,
                ),
            ),
        )
        val width = size.width
        val height = size.height
        // On a 1000×2000 canvas with drift 0 and drift2 1, the center is (60, 240); with drift 1
        // and drift2 0, it moves to (220, 40).
        glow(
            center = Offset(width * (0.06f + drift * 0.16f), height * (0.02f + drift2 * 0.10f)),
            radius = width * 0.95f,
            color = palette.blobPrimary,
            alpha = if (palette.dark) 0.50f else 0.42f,
        )
        // The x position slides between 86% and 72% of the width as drift2 goes from 0 to 1.
        glow(
            center = Offset(width * (0.86f - drift2 * 0.14f), height * (0.10f + drift * 0.08f)),
            radius = width * 0.62f,
            color = palette.blobAccent,
            alpha = if (palette.dark) 0.34f else 0.30f,
        )
        glow(
            center = Offset(width * (0.08f + drift2 * 0.10f), height * (0.86f - drift * 0.06f)),
            radius = width * 0.75f,
            color = palette.blobMint,
            alpha = if (palette.dark) 0.26f else 0.24f,
        )
    }
}

/**
 * The gradient fades from the given alpha at the center to fully transparent at the radius, and
 * the circle has that same radius, so the glow has no visible edge.
 */
private fun DrawScope.glow(center: Offset, radius: Float, color: Color, alpha: Float) {
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(color.copy(alpha = alpha), color.copy(alpha = 0f)),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}

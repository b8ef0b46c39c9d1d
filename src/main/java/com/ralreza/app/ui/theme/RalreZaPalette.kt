package com.ralreza.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Self:Git renk paleti; [dark] açık ya da koyu temayı belirtir.
 */
data class RalreZaPalette(
    val dark: Boolean,
    // Arka plan ve blob renkleri
    val backgroundTop: Color,
    val backgroundMiddle: Color,
    val backgroundBottom: Color,
    val blobPrimary: Color,
    val blobAccent: Color,
    val blobMint: Color,
    // Marka
    val primary: Color,
    val primaryDeep: Color,
    val onPrimary: Color,
    val accent: Color,
    // Surface
    val glassTop: Color,
    val glassBottom: Color,
    val glassBorder: Color,
    val glassStrongTop: Color,
    val glassStrongBottom: Color,
    val fieldFill: Color,
    val fieldBorder: Color,
    // Type
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    // Status
    val success: Color,
    val successContainer: Color,
    val danger: Color,
    // Misc
    val navIndicator: Color,
    val shadow: Color,
    val divider: Color,
)

package com.ralreza.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 应用调色板；[dark] 表示深色主题，否则为浅色。
 */
data class RalreZaPalette(
    val dark: Boolean,
    // Background and blob colours
    val backgroundTop: Color,
    val backgroundMiddle: Color,
    val backgroundBottom: Color,
    val blobPrimary: Color,
    val blobAccent: Color,
    val blobMint: Color,
    // Brand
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

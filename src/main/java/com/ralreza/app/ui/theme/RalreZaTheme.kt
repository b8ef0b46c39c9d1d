package com.ralreza.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** 主题模式；SettingsStore 按名称持久化，常量名不可改。 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }

// Not static: a theme switch then recomposes only the readers, not the whole tree.
/** 当前调色板；主题之外默认浅色。 */
val LocalPalette: ProvidableCompositionLocal<RalreZaPalette> = compositionLocalOf { LightPalette }

/** 应用主题：按模式选调色板，并把它同时提供给 LocalPalette 与 MaterialTheme。 */
@Composable
fun RalreZaTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val palette = if (dark) DarkPalette else LightPalette
    // Material widgets the screens use directly (Text, Icon, dialogs, progress) read these, so
    // they follow the palette instead of the Material baseline purple.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = palette.primary,
        onPrimary = palette.onPrimary,
        secondary = palette.accent,
        background = palette.backgroundMiddle,
        onBackground = palette.textPrimary,
        surface = palette.backgroundMiddle,
        onSurface = palette.textPrimary,
        onSurfaceVariant = palette.textSecondary,
        outline = palette.fieldBorder,
        error = palette.danger,
    )
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/*
 * Defines the app's navigation destinations, each pairing a display label with a filled Material
 * icon.
 */
package com.ralreza.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Upload
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Constants keep declaration order in entries and ordinal.
 */
enum class Destination(val label: String, val icon: ImageVector) {
    APPS("应用", Icons.Filled.Home),
    UPLOAD("上传", Icons.Filled.Upload),
    SETTINGS("设置", Icons.Filled.Settings),
}

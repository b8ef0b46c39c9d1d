/*
 * Wraps the Material3 AlertDialog with palette colors, a semibold title and a Column around the
 * caller's content.
 */
package com.ralreza.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralreza.app.ui.theme.LocalPalette

/** 玻璃调色板上的 AlertDialog，弹出键盘时随之上移（imePadding）。 */
@Composable
fun GlassAlertDialog(
    onDismissRequest: () -> Unit,
    title: String,
    content: @Composable ColumnScope.() -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    // The content lambda runs inside a Column, which gives it the ColumnScope it expects; tonal
    // elevation is set to 0 so the container keeps the palette's color.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(title, fontWeight = FontWeight.SemiBold) },
        text = { Column { content() } },
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        containerColor = palette.glassStrongTop,
        titleContentColor = palette.textPrimary,
        textContentColor = palette.textSecondary,
        tonalElevation = 0.dp,
        modifier = modifier.imePadding(),
    )
}

/*
 * Holds the fixed texts of an install-warning dialog's title and two buttons as single shared
 * lambdas, reused on every composition.
 */
package com.ralreza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {
    val installWarningTitle: @Composable () -> Unit = {
        Text("安装前提示")
    }

    val installAnywayText: @Composable RowScope.() -> Unit = {
        Text("仍要安装")
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}

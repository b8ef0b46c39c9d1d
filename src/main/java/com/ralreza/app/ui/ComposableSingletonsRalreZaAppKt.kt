package com.ralreza.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsRalreZaAppKt {
    val `lambda$-1651243964`: @Composable () -> Unit = {
        Text("安装前提示")
    }

    val `lambda$-1475531413`: @Composable RowScope.() -> Unit = {
        Text("仍要安装")
    }

    val `lambda$-2015960919`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}

package com.ralreza.app.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/** 一条已安装应用的数据：展示用的标签 / 包名 / 版本 / 安装包路径 + 图标。 */
internal data class InstalledApp(
    val label: String,
    val packageName: String,
    val versionName: String?,
    val sourceDir: String,
    val icon: ImageBitmap?,
)

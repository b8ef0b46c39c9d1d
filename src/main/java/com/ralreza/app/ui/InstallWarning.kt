package com.ralreza.app.ui

import java.io.File

/** 安装警告：对应的 APK 文件和要显示的提示行。 */
internal data class InstallWarning(val file: File, val lines: List<String>)

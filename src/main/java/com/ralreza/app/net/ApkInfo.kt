package com.ralreza.app.net

/** 从 APK 解析出的基本信息（ABI 列表见 [abis]）。 */
data class ApkInfo(
    val packageName: String,
    val versionName: String?,
    val versionCode: Long,
    val label: String?,
    val abis: List<String>,
)

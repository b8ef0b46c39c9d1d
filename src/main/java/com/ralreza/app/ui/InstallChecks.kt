/*
 * Collects human-readable warnings before installing an APK file: one when its signature differs
 * from the installed package's, and one when it would downgrade the installed version.
 */
package com.ralreza.app.ui

import android.content.Context
import com.ralreza.app.net.ApkInstaller
import com.ralreza.app.net.VersionCompare
import java.io.File

/**
 * 安装前校验：签名不一致、降级安装提示。
 * 版本比较前先用 VersionCompare.extract 提取版本号。
 */
fun installChecks(context: Context, file: File): List<String> {
    // An APK that cannot be parsed yields no warnings rather than an error.
    val parsed = ApkInstaller.parse(context, file) ?: return emptyList()
    val warnings = mutableListOf<String>()
    val installedSig = ApkInstaller.installedSignatureSha256(context, parsed.packageName)
    val apkSig = ApkInstaller.apkSignatureSha256(context, file)
    // Skipped when either signature is unavailable, such as when the package is not installed.
    if (installedSig != null && apkSig != null && installedSig != apkSig) {
        warnings += "签名不一致：覆盖安装将失败，需先卸载已装版本（对应仓库内该应用的其他安装包也可能同签名）"
    }
    val installedVer = ApkInstaller.installedVersion(context, parsed.packageName)
    // Both version strings are normalized with extract before comparing; a positive result
    // triggers the downgrade warning.
    if (installedVer != null && parsed.versionName != null &&
        VersionCompare.compare(VersionCompare.extract(installedVer), VersionCompare.extract(parsed.versionName)) > 0
    ) {
        warnings += "降级安装：已装 v$installedVer，目标 v${parsed.versionName} 更低，系统可能拒绝安装"
    }
    return warnings
}

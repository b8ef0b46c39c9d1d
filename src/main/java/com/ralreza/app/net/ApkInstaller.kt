/*
 * Reads package name, version, display label and native ABIs from an APK file, hands the file to
 * the system installer through a FileProvider URI, and computes SHA-256 digests of the first
 * signing certificate of either an APK file or an installed package. parse takes metadata from the
 * package manager and scans the zip entries for ABIs. The two signature functions produce the same
 * uppercase hex format, so their results can be compared as strings. Every query returns null or
 * an empty list on failure instead of throwing.
 */
package com.ralreza.app.net

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * APK 信息解析、签名读取与调起系统安装器。
 *
 * applicationInfo 的 sourceDir 需指向 APK 文件，loadLabel 才能读到显示名，这里先手动设置。
 * parse 返回 null 表示解析失败。
 */
object ApkInstaller {
    /** 解析 APK 文件，取包名/版本/显示名/ABI，失败返回 null。 */
    fun parse(context: Context, apk: File): ApkInfo? = runCatching {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val info = pm.getPackageArchiveInfo(apk.absolutePath, 0) ?: return null
        val app = info.applicationInfo ?: return null
        app.sourceDir = apk.absolutePath
        app.publicSourceDir = apk.absolutePath
        ApkInfo(
            packageName = info.packageName,
            versionName = info.versionName,
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong(),
            label = app.loadLabel(pm)?.toString(),
            abis = parseAbis(apk),
        )
    }.getOrNull()

    /**
     * 探测 apk 内 lib/<abi>/ 目录下的原生库架构（按出现顺序去重）；失败返回空列表。
     */
    private fun parseAbis(apk: File): List<String> = runCatching {
        ZipFile(apk).use { zip ->
            val abiRegex = Regex("^lib/([^/]+)/.+")
            val seen = LinkedHashSet<String>()
            // Only entries with at least one character after lib/<abi>/ match, so
            // lib/arm64-v8a/libfoo.so yields arm64-v8a while a bare lib/x86/ directory entry
            // yields nothing; the set drops repeats and keeps first-seen order.
            zip.entries().asSequence().forEach { e ->
                abiRegex.find(e.name)?.groupValues?.get(1)?.let(seen::add)
            }
            seen.toList()
        }
    }.getOrDefault(emptyList())

    /** 拉起系统安装 UI。 */
    fun install(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(
            context, "com.ralreza.app.fileprovider", apk
        )
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            // Without the read grant the installer could not open the content URI; NEW_TASK is
            // needed when context is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** 已安装版本名；未安装返回 null。 */
    fun installedVersion(context: Context, packageName: String): String? = runCatching {
        // For a package that is not installed, getPackageInfo throws, and runCatching turns that
        // into null.
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(packageName, 0).versionName
    }.getOrNull()

    // ---------- 签名比对 ----------

    /** 解析 APK 签名证书 SHA-256（首证书）；失败返回 null。 */
    fun apkSignatureSha256(context: Context, apk: File): String? = runCatching {
        val cert = @Suppress("DEPRECATION") run {
            val pi = context.packageManager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
                ?: return@run null
            pi.signatures?.firstOrNull()
        } ?: return@runCatching null
        sha256Hex(cert.toByteArray())
    }.getOrNull()

    /** 已安装包签名证书 SHA-256（首证书）；失败返回 null。 */
    fun installedSignatureSha256(context: Context, packageName: String): String? = runCatching {
        @Suppress("DEPRECATION")
        val cert = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            .signatures?.firstOrNull() ?: return@runCatching null
        sha256Hex(cert.toByteArray())
    }.getOrNull()

    /**
     * Each byte becomes two uppercase hex digits with no separator, so 0x0A gives 0A and the whole
     * digest is 64 characters.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02X".format(it) }
}

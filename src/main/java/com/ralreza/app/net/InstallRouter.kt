/*
 * Routes an APK file to one of four installation channels and reports the result as an
 * InstallOutcome. install picks the channel by type. The Shizuku, root and third-party paths each
 * check their prerequisites first, and when one is missing they call fallback, which launches the
 * system installer with a FileProvider URI while keeping the requested type. Shizuku and root both
 * run pm install -r and count it as success only when the exit status is zero and the output
 * contains Success. The Shizuku path blocks the calling thread for up to fifteen seconds while
 * waiting for its service.
 */
package com.ralreza.app.net

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import androidx.core.content.FileProvider
import com.ralreza.app.data.InstallerType
import com.ralreza.app.shell.IShellService
import com.ralreza.app.shell.ShellService
import com.topjohnwu.superuser.Shell
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import rikka.shizuku.Shizuku

/**
 * 把 APK 安装请求按用户选的 [InstallerType] 路由到对应通道；任何环节
 * 不可用（Shizuku 未跑/未授权、Root 无权限、第三方安装器未选或已卸载）
 * 都透明回退系统安装器，并在 [InstallOutcome.detail] 给出原因，便于
 * UI 提示。
 */
object InstallRouter {

    /** 安装请求码（仅 Shizuku 权限弹窗用）。 */
    const val SHIZUKU_REQUEST_CODE = 43961
    /**
     * getUriForFile throws unless a FileProvider with this authority has configured paths covering
     * the APK's location.
     */
    private const val AUTHORITY = "com.ralreza.app.fileprovider"

    /**
     * thirdPartyPkg is read only for THIRD_PARTY, and because this when is exhaustive, a new
     * InstallerType value must be routed here before it compiles.
     */
    fun install(context: Context, file: File, type: InstallerType, thirdPartyPkg: String): InstallOutcome =
        when (type) {
            InstallerType.SYSTEM -> systemInstall(context, file, InstallerType.SYSTEM, null)
            InstallerType.SHIZUKU -> shizukuInstall(context, file)
            InstallerType.ROOT -> rootInstall(context, file)
            InstallerType.THIRD_PARTY -> thirdPartyInstall(context, file, thirdPartyPkg)
        }

    /**
     * Shared endpoint of every fallback: used is always SYSTEM while requested passes through, so
     * fellBack is true for any non-SYSTEM request. Success only means the installer activity was
     * launched.
     */
    private fun systemInstall(
        context: Context, file: File, requested: InstallerType, detail: String?,
    ): InstallOutcome {
        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val view = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            // Lets the receiving installer read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Required when context is not an Activity, such as an application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(view)
            InstallOutcome(requested, InstallerType.SYSTEM, true, detail)
        } catch (e: Exception) {
            // On failure the incoming detail, such as a fallback reason, is replaced by the launch
            // error.
            InstallOutcome(requested, InstallerType.SYSTEM, false, "无法启动系统安装器：${e.message ?: "未知"}")
        }
    }

    // Shizuku：需 Shizuku 在运行 + 已授权。通过 bindUserService 在 Shizuku
    // 高权限进程里起 ShellService，把 `pm install -r` 交由 IShellService.exec
    // 执行。不可用 → 回退系统安装器。
    private fun shizukuInstall(context: Context, file: File): InstallOutcome {
        // Any throwable here counts as Shizuku not running.
        val alive = try { Shizuku.pingBinder() } catch (_: Throwable) { false }
        if (!alive) return fallback(context, file, InstallerType.SHIZUKU, "Shizuku 未运行（请先打开 Shizuku 应用并启动服务）")

        val granted = try {
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        } catch (_: Throwable) { false }
        if (!granted) {
            // 没授权：拉起授权弹窗，本次先用系统安装器（授权后再次安装即静默）
            try { Shizuku.requestPermission(SHIZUKU_REQUEST_CODE) } catch (_: Throwable) {}
            return fallback(
                context, file, InstallerType.SHIZUKU,
                "未授予 Shizuku 权限：已拉起授权弹窗，本次先用系统安装器，授权后重试即静默安装",
            )
        }

        // Set once the service is bound; finally unbinds and removes it on every outcome, and the
        // removal's destroy call ends the service process.
        var unbind = {}
        return try {
            // Written on the binder callback and read only after the latch releases, which orders
            // the write before the read.
            var service: IShellService? = null
            val latch = CountDownLatch(1)
            val conn = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                    service = IShellService.Stub.asInterface(binder)
                    latch.countDown()
                }
                override fun onServiceDisconnected(name: ComponentName) {}
            }
            // The unbind lambda reuses this same args and conn pair.
            val args = Shizuku.UserServiceArgs(ComponentName(context, ShellService::class.java)).version(1).processNameSuffix("shell")
            Shizuku.bindUserService(args, conn)
            unbind = { Shizuku.unbindUserService(args, conn, true) }
            // bindUserService 异步拉起服务进程；等连接就绪，超时则回退
            if (!latch.await(15, TimeUnit.SECONDS)) {
                // The return happens inside try, so finally still unbinds.
                return fallback(context, file, InstallerType.SHIZUKU, "Shizuku 服务连接超时（服务未启动或版本过旧）")
            }
            val svc = service ?: return fallback(context, file, InstallerType.SHIZUKU, "Shizuku 服务连接失败")
            // Single quotes keep a path containing spaces as one argument.
            val out = svc.exec("pm install -r '${file.absolutePath}'")
            // 首行是退出码，其后是命令输出
            val head = out.lineSequence().firstOrNull()?.trim().orEmpty()
            val msg = out.lineSequence().drop(1).joinToString("\n")
            // Example: "0\nSuccess" gives head 0 and msg Success, so it succeeds; "1\nFailure"
            // fails, with up to 160 characters of msg.
            if (head == "0" && msg.contains("Success", ignoreCase = true)) {
                InstallOutcome(InstallerType.SHIZUKU, InstallerType.SHIZUKU, true, "静默安装成功")
            } else {
                // A failed pm run is not a fallback: used stays SHIZUKU and no system installer is
                // launched.
                InstallOutcome(
                    InstallerType.SHIZUKU, InstallerType.SHIZUKU, false,
                    "Shizuku 安装失败：${msg.trim().take(160)}"
                )
            }
        } catch (t: Throwable) {
            fallback(context, file, InstallerType.SHIZUKU, "Shizuku 执行异常：${t.message ?: "未知"}")
        } finally {
            // runCatching keeps an unbind error from replacing the returned outcome; if binding
            // threw first, unbind is still the no-op.
            runCatching { unbind() }
        }
    }

    // Root：libsu 取一次 Shell 后用它跑 pm install，按退出码 + 输出 Success
    // 判定成败。无 root → 回退系统安装器。
    private fun rootInstall(context: Context, file: File): InstallOutcome {
        return try {
            // Called for its side effect of opening the shell and triggering the root request
            // before the grant state is checked.
            Shell.getShell() // 连上/请求获取 root shell
            // != true also treats a null, undetermined result as not granted.
            if (Shell.isAppGrantedRoot() != true) {
                return fallback(context, file, InstallerType.ROOT, "未获得 Root 权限（无 su 或未在管理器中授权）")
            }
            val res = Shell.cmd("pm install -r '${file.absolutePath}'").exec()
            val out = res.out.joinToString("\n")
            val err = res.err.joinToString("\n")
            // isSuccess requires a zero exit code, and the Success text must also appear in
            // stdout.
            if (res.isSuccess && out.contains("Success", ignoreCase = true)) {
                InstallOutcome(InstallerType.ROOT, InstallerType.ROOT, true, "静默安装成功")
            } else {
                // Stderr is preferred for the message and stdout is used only when stderr is
                // blank; either is cut to 120 characters.
                InstallOutcome(
                    InstallerType.ROOT, InstallerType.ROOT, false,
                    "Root 安装失败：${(if (err.isNotBlank()) err else out).trim().take(120)}"
                )
            }
        } catch (t: Throwable) {
            fallback(context, file, InstallerType.ROOT, "Root 执行异常：${t.message ?: "未知"}")
        }
    }

    // 第三方：
    //  - 在 [HOOKED_INSTALLERS] 名单内：由系统安装器接管处理，直接走系统安装器。
    //  - 不在名单：带上包名把安装请求直发给该安装器。
    private fun thirdPartyInstall(context: Context, file: File, pkg: String): InstallOutcome {
        // Empty and whitespace-only names both count as not chosen.
        if (pkg.isBlank()) {
            return fallback(context, file, InstallerType.THIRD_PARTY, "未选择第三方安装器（请在设置页中选择）")
        }
        // A null version from ApkInstaller.installedVersion is treated as the package not being
        // installed.
        if (ApkInstaller.installedVersion(context, pkg) == null) {
            // 用户在系统卸掉了所选安装器 → 回退系统安装器，仍要能装上
            return fallback(context, file, InstallerType.THIRD_PARTY, "第三方安装器（$pkg）已卸载，自动回退系统安装器")
        }
        // Listed packages report requested THIRD_PARTY with used SYSTEM, so fellBack is true even
        // though this is the intended route.
        if (pkg in HOOKED_INSTALLERS) return systemInstall(
            context, file, InstallerType.THIRD_PARTY,
            "已唤起系统安装器（由接管型安装器处理）",
        )
        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            data = uri
            // Restricts resolution to pkg; if it has no matching activity, startActivity throws
            // and the catch falls back.
            `package` = pkg
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            // Grants read access to pkg directly, in addition to the intent flag.
            context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
            // Detail is null on this path, unlike the other success outcomes.
            InstallOutcome(InstallerType.THIRD_PARTY, InstallerType.THIRD_PARTY, true, null)
        } catch (e: Exception) {
            fallback(context, file, InstallerType.THIRD_PARTY, "无法唤起第三方安装器：${e.message ?: "未知"}")
        }
    }

    /**
     * Sends every unavailable channel to the system installer while keeping requested for
     * reporting.
     */
    private fun fallback(context: Context, file: File, requested: InstallerType, reason: String): InstallOutcome =
        systemInstall(context, file, requested, reason)

    /**
     * 接管型第三方安装器名单：在此名单内时一律走系统安装器处理，
     * 不在名单则直发交该安装器自己。
     */
    val HOOKED_INSTALLERS: Set<String> = setOf(
        "com.modify.installer",
    )
}

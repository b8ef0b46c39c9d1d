/*
 * Renders the settings screen and routes each edit back into `SettingsStore`, either directly or
 * through the caller's callbacks. `SettingsScreen` shows the stored host, token names, installer
 * choice, theme and a reset action as scrolling panels. Address edits go through
 * `UrlEditorDialog`, which normalizes the input and runs `probeUrl` off the main thread. Only a
 * reachable result reaches `onSave`, which copies the host with the new URL into the store and
 * reloads the screen's local `host`. `InstallerSettingsCard` writes each choice to the store at
 * once and bumps a counter so `backendStatus` is re-run on the IO dispatcher.
 * `ThirdPartyPickerDialog` builds its candidate list once per opening from package-manager queries
 * plus a fixed extra list.
 */
package com.ralreza.app.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralreza.app.data.AuthMode
import com.ralreza.app.data.HostConfig
import com.ralreza.app.data.InstallerType
import com.ralreza.app.data.SettingsStore
import com.ralreza.app.net.ApkInstaller
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.ui.components.GlassAlertDialog
import com.ralreza.app.ui.components.GlassBadge
import com.ralreza.app.ui.components.GlassPanel
import com.ralreza.app.ui.components.ScreenHeader
import com.ralreza.app.ui.components.SectionRow
import com.ralreza.app.ui.components.VerticalGap
import com.ralreza.app.ui.components.clickableNoRipple
import com.ralreza.app.ui.components.ChoiceChip
import com.ralreza.app.ui.components.GlassTextField
import com.ralreza.app.ui.components.MiniButton
import com.ralreza.app.ui.components.PrimaryButton
import com.ralreza.app.ui.components.InlineNotice
import com.ralreza.app.ui.navigation.TrackNavBarScroll
import com.ralreza.app.ui.theme.RalreZaPalette
import com.ralreza.app.ui.theme.ThemeMode
import com.ralreza.app.ui.theme.LocalPalette
import com.topjohnwu.superuser.Shell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/** 意图探测之外额外检查的已知安装器包名。 */
private val KNOWN_HOOK_INSTALLERS = listOf("com.modify.installer")

/**
 * Top-level settings screen: reads the store for display, keeps four pieces of local UI state, and
 * delegates theme, re-auth and reset to the caller.
 */
@Composable
fun SettingsScreen(
    settings: SettingsStore,
    onThemeChange: (ThemeMode) -> Unit,
    onReauth: () -> Unit,
    onReset: () -> Unit,
) {
    val palette = LocalPalette.current
    // Snapshot of `settings.host`; it is not observed, so it only changes where the editor
    // `onSave` handlers below reassign it after writing the store.
    var host by remember { mutableStateOf(settings.host) }
    var showResetDialog by remember { mutableStateOf(false) }
    var showPrimaryEditor by remember { mutableStateOf(false) }
    var showBackupEditor by remember { mutableStateOf(false) }

    val scroll = rememberScrollState()
    TrackNavBarScroll(scroll)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(scroll)
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        VerticalGap(18.dp)
        ScreenHeader("设置", "主机、凭证与偏好")

        VerticalGap(18.dp)
        GlassPanel(contentPadding = PaddingValues(18.dp)) {
            SectionRow(
                title = "主机",
                subtitle = host?.displayName ?: "未配置",
                icon = Icons.Filled.Shield,
            )
            VerticalGap(12.dp)
            InfoRow("主地址", host?.primaryUrl ?: "—")
            // Three outcomes: no host shows "—", a host with a blank backup shows the "not
            // configured" text, otherwise the URL itself.
            InfoRow("备地址", host?.backupUrl?.ifBlank { "未配置" } ?: "—")
            InfoRow("账号", host?.username ?: "—")
            InfoRow(
                "认证方式",
                when (host?.authMode) {
                    AuthMode.PASSWORD_BOOTSTRAP -> "密码引导（双令牌）"
                    AuthMode.PASTE_TOKEN -> "粘贴令牌"
                    null -> "—"
                },
            )
            VerticalGap(12.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The label reads "set" when `primaryUrl` is null or blank and "edit" otherwise;
                // both open the same editor.
                MiniButton(
                    label = if (host?.primaryUrl.isNullOrBlank()) "设置主地址" else "编辑主地址",
                    onClick = { showPrimaryEditor = true },
                    icon = Icons.Filled.Dns,
                )
                MiniButton(
                    label = if (host?.backupUrl.isNullOrBlank()) "添加备用地址" else "编辑备用地址",
                    onClick = { showBackupEditor = true },
                    icon = Icons.Filled.Dns,
                )
            }
            VerticalGap(8.dp)
            MiniButton(label = "重新认证", onClick = onReauth, icon = Icons.Filled.Key)
        }

        VerticalGap(16.dp)
        GlassPanel(contentPadding = PaddingValues(18.dp)) {
            SectionRow(title = "令牌", subtitle = "Keystore 加密存储，卸载即销毁", icon = Icons.Filled.Key)
            VerticalGap(12.dp)
            // Only the token names recorded on the host are shown, never the token values; a blank
            // name shows the "not recorded" text.
            InfoRow("只读令牌", host?.roTokenName?.ifBlank { "未记录" } ?: "—")
            InfoRow("读写令牌", host?.rwTokenName?.ifBlank { "未记录" } ?: "—")
            VerticalGap(8.dp)
            Text(
                "吊销请在 Gitea 网页端 设置→应用 中操作；吊销后回本页点「重新认证」。",
                color = palette.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        VerticalGap(16.dp)

        // ---- 安装方式 ----
        InstallerSettingsCard(store = settings)

        VerticalGap(16.dp)
        GlassPanel(contentPadding = PaddingValues(18.dp)) {
            SectionRow(title = "主题", subtitle = "浅色 / 深色 / 跟随系统")
            VerticalGap(12.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Selection is read from `settings.themeMode` on every recomposition, so the
                // highlight only moves if `onThemeChange` leads to the store value changing and
                // this screen recomposing.
                ChoiceChip("跟随系统", settings.themeMode == ThemeMode.SYSTEM, { onThemeChange(ThemeMode.SYSTEM) })
                ChoiceChip("浅色", settings.themeMode == ThemeMode.LIGHT, { onThemeChange(ThemeMode.LIGHT) })
                ChoiceChip("深色", settings.themeMode == ThemeMode.DARK, { onThemeChange(ThemeMode.DARK) })
            }
        }

        VerticalGap(16.dp)
        GlassPanel(contentPadding = PaddingValues(18.dp)) {
            SectionRow(title = "数据", subtitle = "清除主机配置、令牌与全部本地状态")
            VerticalGap(12.dp)
            PrimaryButton(
                "清除全部数据",
                onClick = { showResetDialog = true },
                modifier = Modifier.fillMaxWidth(),
                danger = true,
            )
        }

        VerticalGap(90.dp)
    }

    // ---- 主地址编辑器（探测后保存，必填，不能为空）----
    if (showPrimaryEditor) {
        // Primary editor: `allowEmpty = false` means a blank field is a validation error and can
        // never be saved.
        UrlEditorDialog(
            title = "主地址",
            subtitle = "局域网 / 内网直连地址；主地址必填",
            currentUrl = settings.host?.primaryUrl.orEmpty(),
            allowEmpty = false,
            placeholder = "http://192.168.x.x:3000",
            supportingText = "保存前会探测连通性，仅可达地址会保存",
            onSave = { normalized ->
                settings.host?.let { h ->
                    settings.host = h.copy(primaryUrl = normalized)
                    // Reload from the store rather than using the copy, so the panel shows exactly
                    // what was persisted; if `settings.host` is null the save is skipped and the
                    // dialog just closes.
                    host = settings.host
                }
                showPrimaryEditor = false
            },
            onDismiss = { showPrimaryEditor = false },
        )
    }

    // ---- 备地址编辑器（探测后保存，可留空清除）----
    if (showBackupEditor) {
        // Backup editor: `allowEmpty = true` lets a blank field save "" and clear the backup
        // without any probe.
        UrlEditorDialog(
            title = "备用地址",
            subtitle = "主地址不可达时自动切换（如 DDNS HTTPS 外网域名）",
            currentUrl = settings.host?.backupUrl.orEmpty(),
            allowEmpty = true,
            placeholder = "https://gitea.example.com",
            supportingText = "仅支持系统信任证书（如 Let's Encrypt）；保存前会探测连通性",
            onSave = { normalized ->
                settings.host?.let { h ->
                    settings.host = h.copy(backupUrl = normalized)
                    // Same reload as the primary editor; with no host configured nothing is
                    // written.
                    host = settings.host
                }
                showBackupEditor = false
            },
            onDismiss = { showBackupEditor = false },
        )
    }

    if (showResetDialog) {
        // Remembered inside the `if`, so the typed text is dropped whenever the dialog closes and
        // starts empty on the next opening.
        var confirmText by remember { mutableStateOf("") }
        // The confirm button is enabled only when the trimmed input equals the exact phrase; e.g.
        // " 确认清除 " passes, "确认" does not. The dialog is hidden before `onReset` runs.
        GlassAlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = "清除全部数据",
            content = {
                Column {
                    Text("将清除主机配置、访问令牌、追踪映射、上传记录、置顶等全部本地数据，且不可撤销。", fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    GlassTextField(
                        value = confirmText,
                        onValueChange = { confirmText = it },
                        label = "输入「确认清除」以继续",
                        placeholder = "确认清除",
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                MiniButton(
                    label = "清除",
                    onClick = { showResetDialog = false; onReset() },
                    tint = palette.danger,
                    enabled = confirmText.trim() == "确认清除",
                )
            },
            dismissButton = {
                MiniButton(label = "取消", onClick = { showResetDialog = false })
            },
        )
    }
}

/** 编辑某个地址：探测后保存，修改过程中始终保留原有配置。 */
@Composable
private fun UrlEditorDialog(
    title: String,
    subtitle: String,
    currentUrl: String,
    allowEmpty: Boolean,
    placeholder: String,
    supportingText: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Coroutines from this scope are cancelled when the dialog leaves composition, which would
    // abandon a running probe without saving.
    val scope = rememberCoroutineScope()
    val client = remember { GiteaClient() }
    // Seeded once from `currentUrl` per opening; later store changes do not reset the field.
    var value by remember { mutableStateOf(currentUrl) }
    var probing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val input = value.trim()
    val normalized = input.trimEnd('/').takeIf {
        it.startsWith("http://") || it.startsWith("https://")
    }
    // The format error is checked first, so a non-blank bad URL reports format even in the primary
    // editor; blank input is an error only when `allowEmpty` is false.
    val validationError = when {
        input.isNotBlank() && normalized == null -> "地址格式无效（需 http:// 或 https:// 开头）"
        !allowEmpty && input.isBlank() -> "主地址不能为空"
        else -> null
    }
    // Saving is blocked during a probe. It is allowed for a blank field only where clearing is
    // permitted, and otherwise only for a normalized URL.
    val canSave = !probing && validationError == null && (
        (input.isBlank() && allowEmpty) || (normalized != null)
    )

    // 留空且允许清除时直接保存；否则先探测连通性，仅可达地址才保存
    fun save() {
        // The blank-and-clearable path saves "" without probing, so clearing the backup never
        // depends on the network.
        if (value.isBlank() && allowEmpty) {
            onSave("")
            return
        }
        // `canSave` normally prevents reaching here with a null `normalized`; the early return
        // covers a click racing a text change.
        val candidate = normalized ?: return
        scope.launch {
            probing = true
            error = null
            // The probe runs on the IO dispatcher with the remembered client; the `probing` flag
            // disables both buttons and outside dismissal until it finishes.
            val ok = withContext(Dispatchers.IO) { probeUrl(client, candidate) }
            probing = false
            if (ok) {
                onSave(candidate)
            } else {
                // On failure `onSave` is not called, so the existing stored address stays
                // untouched and the dialog stays open for another try.
                error = "该地址当前不可达，未保存。请检查地址与网络后重试（不可达地址不会覆盖现有配置）。"
            }
        }
    }

    // Outside or back dismissal is ignored while probing, matching the disabled cancel button, so
    // a probe result cannot arrive after the caller has closed the editor.
    GlassAlertDialog(
        onDismissRequest = { if (!probing) onDismiss() },
        title = title,
        content = {
            Column {
                Text(subtitle, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                GlassTextField(
                    value = value,
                    onValueChange = { value = it; error = null },
                    label = if (allowEmpty) "备地址（留空则清除）" else "主地址",
                    placeholder = placeholder,
                    errorMsg = validationError,
                    hint = supportingText,
                    singleLine = true,
                )
                if (probing) {
                    Spacer(Modifier.height(10.dp))
                    Text("正在探测连通性…", color = LocalPalette.current.textTertiary, fontSize = 12.sp)
                }
                if (error != null) {
                    Spacer(Modifier.height(10.dp))
                    InlineNotice(text = error!!)
                }
            }
        },
        confirmButton = {
            MiniButton(
                label = if (probing) "探测中…" else "探测并保存",
                onClick = { save() },
                enabled = canSave,
            )
        },
        dismissButton = {
            MiniButton(label = "取消", onClick = onDismiss, enabled = !probing)
        },
    )
}

@Composable
internal fun InfoRow(label: String, value: String) {
    val palette = LocalPalette.current
    // The label keeps its natural width plus a 12dp gap; the value takes the remaining width
    // through `weight(1f)`, so long URLs wrap there.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = palette.textTertiary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(end = 12.dp))
        Text(value, color = palette.textPrimary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
    }
}

// ---------------------------------------------------------------------------
// 安装方式
// ---------------------------------------------------------------------------

@Composable
private fun InstallerSettingsCard(store: SettingsStore) {
    val context = LocalContext.current
    val palette = LocalPalette.current
    // Local mirrors of the stored values; clicks write the store first and then these, and these
    // drive the recompositions and status re-checks.
    var type by remember { mutableStateOf(store.installerType) }
    var thirdPartyPkg by remember { mutableStateOf(store.thirdPartyPkg) }
    var showPicker by remember { mutableStateOf(false) }
    // 用于切换后刷新状态描述
    var statusVersion by remember { mutableStateOf(0) }

    GlassPanel(contentPadding = PaddingValues(18.dp)) {
        SectionRow(
            title = "安装方式",
            subtitle = "未就绪的后端自动回退系统安装器",
            icon = Icons.Filled.Android,
        )
        VerticalGap(12.dp)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per `InstallerType` entry with the "安装器" suffix stripped from its label;
            // selecting persists immediately and bumps `statusVersion` even if the same option is
            // chosen again.
            InstallerType.entries.forEach { option ->
                ChoiceChip(
                    text = option.label.removeSuffix("安装器"),
                    selected = type == option,
                    onClick = {
                        store.installerType = option
                        type = option
                        statusVersion++
                    },
                )
            }
        }
        VerticalGap(10.dp)

        // statusVersion is part of the key. Re-selecting the same option or picking the same
        // package still forces a re-check. The check runs off the main thread, since the root
        // probe waits for the su grant prompt. Each re-check shows the placeholder, not the last status.
        val status by produceState("检测中…", type, statusVersion, thirdPartyPkg) {
            value = "检测中…"
            // `backendStatus` reads the package from the store, not from `thirdPartyPkg`; this
            // works because every writer updates the store before the local state that keys this
            // producer.
            value = withContext(Dispatchers.IO) { backendStatus(context, type, store) }
        }
        Text(
            status,
            color = if (status.startsWith("就绪") || status.startsWith("可用")) palette.success else palette.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )

        if (type == InstallerType.THIRD_PARTY) {
            VerticalGap(10.dp)
            // Cached per package. If the package lookup throws, for example because the app was
            // uninstalled, the raw package name is shown instead.
            val pkgLabel = remember(thirdPartyPkg) {
                if (thirdPartyPkg.isBlank()) "未选择" else {
                    try {
                        val pm = context.packageManager
                        pm.getApplicationLabel(pm.getApplicationInfo(thirdPartyPkg, 0)).toString()
                    } catch (e: Throwable) {
                        thirdPartyPkg
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "当前安装器：$pkgLabel",
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                MiniButton(
                    label = "选择安装器",
                    onClick = { showPicker = true },
                    icon = Icons.Filled.Apps,
                )
            }
        }
    }

    if (showPicker) {
        ThirdPartyPickerDialog(
            selected = thirdPartyPkg,
            onPick = { pkg ->
                store.thirdPartyPkg = pkg
                thirdPartyPkg = pkg
                statusVersion++
                showPicker = false
            },
            onDismiss = { showPicker = false },
        )
    }
}

/** 各方式当前是否就绪的描述。 */
private fun backendStatus(context: Context, type: InstallerType, settings: SettingsStore): String {
    // Blocking checks: the Shizuku binder ping and the root shell creation can wait, so callers
    // run this on the IO dispatcher.
    return when (type) {
        InstallerType.SYSTEM -> "就绪：由系统安装器处理未知来源授权"
        InstallerType.SHIZUKU -> {
            // Any exception from the ping counts as not running.
            val running = runCatching { Shizuku.pingBinder() }.getOrDefault(false)
            // The `&&` short-circuits, so the permission is only queried once the binder answered,
            // and a throwing check counts as not granted.
            val granted = running && runCatching {
                Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
            }.getOrDefault(false)
            // Order matters: not running is reported before missing permission, so a stopped
            // service never shows the "awaiting grant" text.
            when {
                !running -> "未就绪：Shizuku 未运行（请打开 Shizuku 并启动服务）"
                !granted -> "待授权：安装时将拉起 Shizuku 授权弹窗"
                else -> "就绪：静默安装（pm install）"
            }
        }
        InstallerType.ROOT -> {
            val ok = runCatching {
                // Obtaining the shell first triggers the su request. `isAppGrantedRoot()` is
                // compared to `true` because it can return null when the grant is unknown.
                Shell.getShell()
                Shell.isAppGrantedRoot() == true
            }.getOrDefault(false)
            if (ok) "就绪：静默安装（libsu）" else "未就绪：无 su 或未授权 Root"
        }
        InstallerType.THIRD_PARTY -> {
            // The package comes from the store, so it reflects a pick written just before this
            // check.
            val pkg = settings.thirdPartyPkg
            when {
                pkg.isBlank() -> "未选择第三方安装器"
                // A null installed version is taken to mean the package is gone.
                ApkInstaller.installedVersion(context, pkg) == null ->
                    "未就绪：所选安装器已卸载，将自动回退系统安装器"
                else -> "可用：安装意图将转发给所选安装器"
            }
        }
    }
}

/** 第三方安装器选择弹窗：动态识别设备上处理 APK 意图的可导出应用。 */
@Composable
private fun ThirdPartyPickerDialog(
    selected: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val palette = LocalPalette.current

    // Computed once per dialog opening with no keys; apps installed while the picker is open do
    // not appear until it is reopened.
    val candidates = remember {
        val pm = context.packageManager
        // Keyed by package and filled with `putIfAbsent`, so an app matched by several probes
        // appears once with the first label found.
        val result = LinkedHashMap<String, String>()
        // Three probes with different data (type only, an empty URI, a `content:` URI) so handlers
        // whose filters require a particular data shape still match at least one.
        val probes = listOf(
            Intent(Intent.ACTION_INSTALL_PACKAGE).apply { type = "application/vnd.android.package-archive" },
            Intent(Intent.ACTION_VIEW).apply { setDataAndType(Uri.EMPTY, "application/vnd.android.package-archive") },
            Intent(Intent.ACTION_VIEW).apply { setDataAndType(Uri.parse("content://com.ralreza.app.probe/probe.apk"), "application/vnd.android.package-archive") },
        )
        for (probe in probes) {
            @Suppress("DEPRECATION")
            val acts = runCatching { pm.queryIntentActivities(probe, PackageManager.MATCH_ALL) }
                .getOrDefault(emptyList())
            for (info in acts) {
                val pkg = info.activityInfo.packageName
                // 跳过本应用
                if (pkg == context.packageName) continue
                // Activities that are not exported are skipped, and so is this app itself.
                if (!info.activityInfo.exported) continue
                result.putIfAbsent(pkg, info.loadLabel(pm).toString())
            }
        }
        // Extra packages are added only if not already matched and reported installed; a label
        // lookup failure silently leaves them out.
        for (pkg in KNOWN_HOOK_INSTALLERS) {
            if (pkg !in result && ApkInstaller.installedVersion(context, pkg) != null) {
                runCatching {
                    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                }.onSuccess { result.putIfAbsent(pkg, it) }
            }
        }
        // Sorted by display label; the result is a list of map entries, destructured below into
        // package and label.
        result.entries.sortedBy { it.value }
    }

    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = "选择第三方安装器",
        content = {
            Column {
                // With no matches the dialog still opens, showing only the "none found" text and
                // the close button.
                if (candidates.isEmpty()) {
                    Text("未找到可用的第三方安装器", color = palette.textTertiary, fontSize = 13.sp)
                } else {
                    // Tapping a row picks at once with no separate confirm step; `onPick` closes
                    // the dialog.
                    candidates.forEach { (pkg, label) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickableNoRipple { onPick(pkg) }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                label,
                                color = if (pkg == selected) palette.primary else palette.textPrimary,
                                fontSize = 14.sp,
                                modifier = Modifier.weight(1f),
                            )
                            // The badge and the primary colour both mark the package passed in as
                            // `selected`.
                            if (pkg == selected) GlassBadge("当前", color = palette.primary)
                        }
                    }
                }
            }
        },
        confirmButton = {
            MiniButton(label = "关闭", onClick = onDismiss)
        },
    )
}

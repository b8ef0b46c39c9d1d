/*
 * Connects the app to a Gitea host in two stages: probing the addresses, then creating or checking
 * access tokens. Both URL fields pass through normalizeUrl on every recomposition. The probe
 * button runs probeBoth on the IO dispatcher and fills probeResult, primaryOk, backupOk and
 * resolvedUrl. The login button stays disabled until probeResult is set, then runs authenticate,
 * which calls createTokenWithRetry or verifies a pasted token and writes tokens and HostConfig to
 * SettingsStore. Editing either URL clears all probe state, so the user has to probe again before
 * logging in.
 */
package com.ralreza.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Password
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ralreza.app.data.AuthMode
import com.ralreza.app.data.HostConfig
import com.ralreza.app.data.SettingsStore
import com.ralreza.app.net.ApiException
import com.ralreza.app.net.ErrKind
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.ui.components.ChoiceChip
import com.ralreza.app.ui.components.GhostButton
import com.ralreza.app.ui.components.GlassPanel
import com.ralreza.app.ui.components.GlassTextField
import com.ralreza.app.ui.components.InlineNotice
import com.ralreza.app.ui.components.PrimaryButton
import com.ralreza.app.ui.components.SectionRow
import com.ralreza.app.ui.components.VerticalGap
import com.ralreza.app.ui.theme.LocalPalette
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 接入 Gitea 实例：双地址（主地址必填 / 备地址 DDNS HTTPS 可选），
 * 通过密码引导或粘贴令牌完成认证。
 */
@Composable
fun HostLoginScreen(
    settings: SettingsStore,
    reauth: Boolean,
    onDone: () -> Unit,
    onCancel: (() -> Unit)? = null,
) {
    val p = LocalPalette.current
    val scope = rememberCoroutineScope()
    // One client is kept across recompositions and shared by the probe button, the login button
    // and the functions they call.
    val client = remember { GiteaClient() }
    val context = LocalContext.current

    // existing is read on every recomposition, but the remember blocks below use it only on the
    // first composition, so later changes to settings.host do not refill the fields.
    val existing = settings.host
    var primaryUrl by remember { mutableStateOf(existing?.primaryUrl ?: "") }
    var backupUrl by remember { mutableStateOf(existing?.backupUrl ?: "") }
    var displayName by remember { mutableStateOf(existing?.displayName ?: "") }
    var username by remember { mutableStateOf(existing?.username ?: "") }
    // The password is never filled from settings, and the login handler clears it after a
    // successful authenticate.
    var password by remember { mutableStateOf("") }           // 仅内存、用完即弃
    var pastedToken by remember { mutableStateOf("") }
    // A first login always starts in password mode. On reauth the stored mode is used, falling
    // back to password mode when the stored value is null.
    var authMode by remember {
        mutableStateOf(
            if (reauth && existing != null) existing.authMode ?: AuthMode.PASSWORD_BOOTSTRAP
            else AuthMode.PASSWORD_BOOTSTRAP
        )
    }
    // probing and busy each disable the other's button, so a probe and a login never run at the
    // same time from this screen.
    var probing by remember { mutableStateOf(false) }
    var probeResult by remember { mutableStateOf<String?>(null) }  // 探测到的 Gitea 版本号
    // These flags decide which addresses authenticate saves: an address that failed the probe is
    // passed on as null.
    var primaryOk by remember { mutableStateOf(false) }
    var backupOk by remember { mutableStateOf(false) }
    var resolvedUrl by remember { mutableStateOf<String?>(null) } // 测试连接成功的地址
    // statusText is filled by authenticate's onStatus callback and replaces the login button label
    // while busy is true.
    var busy by remember { mutableStateOf(false) }
    var statusText by remember { mutableStateOf<String?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }

    val normalizedPrimary = normalizeUrl(primaryUrl)
    val normalizedBackup = normalizeUrl(backupUrl)

    // 重新认证：系统返回即取消
    if (reauth && onCancel != null) BackHandler(onBack = onCancel)

    // imePadding together with verticalScroll keeps the lower fields reachable while the software
    // keyboard is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
    ) {
        VerticalGap(28.dp)
        Text(
            if (reauth) "重新认证" else "连接你的 Gitea",
            style = MaterialTheme.typography.displaySmall,
            color = p.textPrimary,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            if (reauth) "主机配置已保留，仅需重新建立凭证"
            else "密码仅用于一次性创建访问令牌，不会保存在本机",
            style = MaterialTheme.typography.bodyMedium,
            color = p.textSecondary,
        )

        VerticalGap(22.dp)

        // 顶部返回
        if (reauth && onCancel != null) {
            GhostButton(
                text = "返回设置（取消重新认证）",
                onClick = onCancel,
                leadingIcon = Icons.AutoMirrored.Filled.ArrowBack,
            )
            VerticalGap(16.dp)
        }

        // —— Section ①：主机配置（主备双地址）——
        GlassPanel(contentPadding = PaddingValues(18.dp)) {
            SectionRow(
                title = "主机配置",
                subtitle = "主地址必填；备地址可选（DDNS HTTPS）",
                icon = Icons.Filled.Dns,
            )
            VerticalGap(14.dp)
            // Any edit clears probeResult, which disables the login button until the new address
            // has been probed. The format error appears only for non-blank input, so an empty
            // field shows none.
            GlassTextField(
                value = primaryUrl,
                onValueChange = {
                    primaryUrl = it; probeResult = null
                    primaryOk = false; backupOk = false; resolvedUrl = null
                },
                label = "主地址（局域网 HTTP）",
                placeholder = "http://192.168.x.x:3000",
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Next,
                enabled = !reauth,
                errorMsg = if (primaryUrl.isNotBlank() && normalizedPrimary == null) "地址格式无效（需 http:// 或 https:// 开头）" else null,
            )
            VerticalGap(10.dp)
            // An edit here resets the same probe state as the primary field. On reauth both
            // address fields are read-only.
            GlassTextField(
                value = backupUrl,
                onValueChange = {
                    backupUrl = it; probeResult = null
                    primaryOk = false; backupOk = false; resolvedUrl = null
                },
                label = "备地址（DDNS HTTPS，可选）",
                placeholder = "https://gitea.example.com",
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Next,
                enabled = !reauth,
                hint = "仅支持系统信任证书（如 Let's Encrypt）；自签证书不支持",
                errorMsg = if (backupUrl.isNotBlank() && normalizedBackup == null) "地址格式无效" else null,
            )
            VerticalGap(10.dp)
            GlassTextField(
                value = displayName,
                onValueChange = { displayName = it },
                label = "显示名（可选）",
                placeholder = "NAS Gitea",
                imeAction = ImeAction.Next,
                enabled = !reauth,
            )

            VerticalGap(14.dp)
            // 探测主机按钮
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Because && binds tighter than ||, the button needs a valid primary, or a valid
                // backup on reauth, and also no probe or login already running.
                PrimaryButton(
                    text = if (probing) "探测中…" else "探测主机",
                    onClick = {
                        scope.launch {
                            // Results are cleared before probing, so a failed probe leaves the
                            // login button disabled instead of showing stale success.
                            probing = true; errorText = null; statusText = null
                            probeResult = null; primaryOk = false; backupOk = false; resolvedUrl = null
                            try {
                                // 主备地址都探测；任一可达即可继续
                                // On reauth the stored primary may be empty, when only the backup
                                // answered at first login; then only the backup is probed.
                                val outcome = withContext(Dispatchers.IO) { probeBoth(client, normalizedPrimary, normalizedBackup) }
                                // These four assignments happen only when probeBoth returns. If it
                                // throws, the values stay at the reset state set above.
                                probeResult = outcome.version
                                primaryOk = outcome.primaryOk
                                backupOk = outcome.backupOk
                                resolvedUrl = outcome.activeUrl
                            } catch (e: ApiException) {
                                errorText = e.message
                            } finally {
                                // Runs whether the probe returned or threw, so the button always
                                // becomes usable again.
                                probing = false
                            }
                        }
                    },
                    enabled = (normalizedPrimary != null || reauth && normalizedBackup != null) && !probing && !busy,
                    modifier = Modifier.weight(1f),
                )
            }

            // Shown only after a successful probe. The backup is reported as "未填写" when its field
            // does not normalize to a URL.
            if (probeResult != null) {
                VerticalGap(10.dp)
                // 内联 pill 展示探测结果
                InlineNotice(
                    text = "连接可用（Gitea ${probeResult}）：主地址${if (primaryOk) "可达" else "不可达"}，备地址${if (normalizedBackup == null) "未填写" else if (backupOk) "可达" else "不可达"}",
                    tint = p.success,
                )
                VerticalGap(6.dp)
                Text(
                    "登录时只保存探测通过的地址；不可达的地址不会写入，也不会与另一地址互相覆盖。",
                    style = MaterialTheme.typography.bodySmall,
                    color = p.textTertiary,
                )
            }
        }

        VerticalGap(16.dp)

        // —— Section ②：认证（密码引导 / 粘贴令牌）——
        GlassPanel(contentPadding = PaddingValues(18.dp)) {
            SectionRow(
                title = "认证",
                subtitle = "密码引导自动创建 ro/rw 双令牌；或粘贴已有令牌",
                icon = Icons.Filled.Key,
            )
            VerticalGap(14.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Switching mode keeps both password and pastedToken in memory. Only the field for
                // the current mode is shown and sent.
                ChoiceChip(
                    text = "密码引导",
                    selected = authMode == AuthMode.PASSWORD_BOOTSTRAP,
                    onClick = { authMode = AuthMode.PASSWORD_BOOTSTRAP },
                    icon = Icons.Filled.Password,
                )
                ChoiceChip(
                    text = "粘贴令牌",
                    selected = authMode == AuthMode.PASTE_TOKEN,
                    onClick = { authMode = AuthMode.PASTE_TOKEN },
                    icon = Icons.Filled.Key,
                )
            }
            VerticalGap(12.dp)
            // On reauth the account can be edited only in paste-token mode. In password mode the
            // stored username is used as shown.
            GlassTextField(
                value = username,
                onValueChange = { username = it },
                label = "账号",
                placeholder = "your-username",
                leadingIcon = Icons.Filled.Person,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Next,
                enabled = !reauth || authMode == AuthMode.PASTE_TOKEN,
            )
            VerticalGap(10.dp)
            if (authMode == AuthMode.PASSWORD_BOOTSTRAP) {
                GlassTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = "密码",
                    placeholder = "仅本次引导使用，用完即弃",
                    keyboardType = KeyboardType.Password,
                    isPassword = true,
                    imeAction = ImeAction.Done,
                    hint = "将创建 ralreza-ro（只读）与 ralreza-rw（读写）两个令牌",
                )
            } else {
                GlassTextField(
                    value = pastedToken,
                    onValueChange = { pastedToken = it },
                    label = "访问令牌",
                    placeholder = "在 Gitea 网页端 设置→应用 生成后粘贴",
                    keyboardType = KeyboardType.Ascii,
                    isPassword = true,
                    forceReveal = true,
                    imeAction = ImeAction.Done,
                    hint = "浏览需要 repository 读权限；上传另需写权限",
                )
            }

            VerticalGap(16.dp)
            // While busy, the label shows the latest progress text from authenticate, such as
            // "引导中：创建只读令牌".
            PrimaryButton(
                text = if (busy) (statusText ?: "处理中…")
                       else if (authMode == AuthMode.PASSWORD_BOOTSTRAP) "创建令牌并登录"
                       else "验证令牌并登录",
                onClick = {
                    scope.launch {
                        busy = true; errorText = null; statusText = null
                        try {
                            withContext(Dispatchers.IO) {
                                // resolvedUrl and probeResult are set together after a successful
                                // probe, and the button requires probeResult, so resolvedUrl is
                                // normally the active URL. normalizedPrimary!! is only the
                                // fallback.
                                authenticate(
                                    client = client, settings = settings,
                                    activeUrl = resolvedUrl ?: normalizedPrimary!!,
                                    savePrimaryUrl = if (primaryOk) normalizedPrimary else null,
                                    saveBackupUrl = if (backupOk) normalizedBackup else null,
                                    authMode = authMode, reauth = reauth,
                                    username = username.trim(),
                                    password = password, pastedToken = pastedToken,
                                    displayName = displayName,
                                    onStatus = { statusText = it },
                                )
                            }
                            // 密码用完即弃
                            password = ""; pastedToken = ""
                            // Reached only when authenticate returned without throwing, after the
                            // credentials have already been cleared.
                            onDone()
                        } catch (e: ApiException) {
                            // ApiException messages are shown as they are. Any other exception
                            // falls back to a generic text when it has no message.
                            errorText = e.message
                        } catch (e: Exception) {
                            errorText = e.message ?: "登录失败"
                        } finally {
                            // Resets the button label and enabled state on both success and
                            // failure.
                            busy = false; statusText = null
                        }
                    }
                },
                enabled = probeResult != null && !busy && !probing &&
                    if (authMode == AuthMode.PASSWORD_BOOTSTRAP)
                        username.isNotBlank() && password.isNotBlank()
                    else
                        username.isNotBlank() && pastedToken.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            )

            // 粘贴令牌模式：去网页端生成令牌的入口
            if (authMode == AuthMode.PASTE_TOKEN) {
                VerticalGap(10.dp)
                GhostButton(
                    text = "去 Gitea 网页端生成令牌",
                    onClick = {
                        runCatching {
                            // The button is enabled only when resolvedUrl is set. runCatching
                            // discards failures such as there being no activity to open the link.
                            val base = resolvedUrl ?: normalizedPrimary ?: ""
                            val url = "$base/user/settings/applications"
                            val intent = Intent.createChooser(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url)), "打开 Gitea"
                            )
                            context.startActivity(intent)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = resolvedUrl != null,
                )
            }
        }

        // errorText 以内联 pill 形式显示在登录面板下方
        if (errorText != null) {
            VerticalGap(14.dp)
            // errorText is a delegated local var, so Kotlin cannot smart-cast it after the null
            // check.
            InlineNotice(text = errorText!!)
        }

        VerticalGap(28.dp)
    }
}

// === 地址规范化与校验 ===

private fun normalizeUrl(raw: String): String? {
    val s = raw.trim().trimEnd('/')
    return when {
        !(s.startsWith("http://") || s.startsWith("https://")) -> null
        s.length <= 8 -> null
        else -> s
    }
}

/** 探双地址：主失败也探备；任一可达即继续。返回 (活跃地址, 主通, 备通, 版本号)。 */
internal fun probeBoth(
    client: GiteaClient,
    primary: String?,
    backup: String?,
): ProbeOutcome {
    // The primary is probed first and its ApiException is kept, so the primary's error is the one
    // reported when both addresses fail.
    var primaryOk = false
    var backupOk = false
    var version: String? = null
    var backupVersion: String? = null
    var firstError: ApiException? = null

    // When primary is null, for example on reauth with only a backup stored, this step is skipped
    // and only the backup decides the result.
    if (primary != null) try {
        version = client.probe(primary)
        primaryOk = true
    } catch (e: ApiException) {
        firstError = e
    }

    if (backup != null) {
        // 备地址不可达：可选，不阻断（不吞掉主地址的主错误码）
        backupVersion = runCatching { client.probe(backup) }.getOrNull()
        backupOk = backupVersion != null
    }

    // 主通优先；主不通但备通 → 以备为活跃；都不通 → 抛主的错误
    val active = when {
        primaryOk && primary != null -> primary
        backupOk && backup != null -> backup
        else -> throw (firstError
            ?: ApiException(ErrKind.CONNECTION, "地址不可达"))
    }
    // The primary's version takes precedence. "?" is used only when neither probe produced a
    // value.
    return ProbeOutcome(active, primaryOk, backupOk, version ?: backupVersion ?: "?")
}

// === 引导认证：两请求串行，每步回报进度文案 ===

internal fun authenticate(
    client: GiteaClient,
    settings: SettingsStore,
    activeUrl: String,
    savePrimaryUrl: String?,
    saveBackupUrl: String?,
    authMode: AuthMode,
    reauth: Boolean,
    username: String,
    password: String,
    pastedToken: String,
    displayName: String,
    onStatus: (String) -> Unit,
) {
    // Each branch of the exhaustive when assigns all four vals, which the compiler checks as
    // definite assignment.
    val rwTok: String
    val roTok: String
    val roName: String
    val rwName: String

    when (authMode) {
        AuthMode.PASSWORD_BOOTSTRAP -> {
            // "MMdd-HHmm" gives a month-day-hour-minute stamp, and Locale.US keeps its digits
            // ASCII. Two bootstraps within the same minute produce the same name: createTokenWithRetry
            // then retries once with a suffix and hands back the name it used, which is the one saved.
            val stamp = SimpleDateFormat("MMdd-HHmm", Locale.US).format(Date())
            // Wraps onStatus so every bootstrap step shows with the "引导中：" prefix on the login
            // button.
            val step: (String) -> Unit = { onStatus("引导中：$it") }
            // 串行两请求
            step("创建只读令牌")
            // The read-only token is created first. If the read-write creation below throws, the
            // read-only token already exists on the server, but nothing has been written to
            // settings.
            val ro = createTokenWithRetry(
                client, activeUrl, username, password, "ralreza-ro-$stamp",
                listOf("read:repository", "read:user"),
            )
            roName = ro.first
            roTok = ro.second
            step("创建读写令牌")
            // The read-write token reuses the same stamp, so both names share one timestamp unless
            // a conflict retry added a suffix to either of them.
            val rw = createTokenWithRetry(
                client, activeUrl, username, password, "ralreza-rw-$stamp",
                listOf("read:repository", "write:repository", "write:user", "read:user"),
            )
            rwName = rw.first
            rwTok = rw.second
        }
        AuthMode.PASTE_TOKEN -> {
            onStatus("校验令牌")
            // One pasted token serves both roles, so read-only browsing and uploads use the same
            // credential.
            rwTok = pastedToken   // 单令牌：同一 token 同时作为 ro 与 rw
            // Verification happens before roTok is assigned. A rejected token throws here, and
            // authenticate exits before anything is saved.
            client.verifyToken(activeUrl, pastedToken)
            roTok = rwTok
            roName = "pasted-token"
            rwName = "pasted-token"
        }
    }

    // Only the read-only token is checked here. In bootstrap mode this is the first use of the
    // newly created tokens.
    onStatus("自校验令牌")
    client.verifyToken(activeUrl, roTok)

    onStatus("保存凭证")
    // Settings are written only after every request above has succeeded, so any earlier throw
    // leaves the stored credentials unchanged.
    settings.roToken = roTok
    settings.rwToken = rwTok
    settings.lastGoodUrl = activeUrl

    // A first login builds a new HostConfig. Addresses that failed the probe arrive as null and
    // are stored as empty strings, so they never overwrite the other address.
    if (!reauth) {
        // A blank display name falls back to the URL's host, e.g. "gitea.example.com".
        val name = if (displayName.isNotBlank()) displayName else hostDisplayName(activeUrl)
        settings.host = HostConfig(
            displayName = name,
            primaryUrl = savePrimaryUrl ?: "",
            backupUrl = saveBackupUrl ?: "",
            username = username,
            authMode = authMode,
            roTokenName = roName,
            rwTokenName = rwName,
            createdAt = System.currentTimeMillis(),
        )
    } else {
        // Reauth keeps the stored addresses, username and display name and replaces only the auth
        // fields. If no host is stored, copy is skipped and null is written.
        settings.host = settings.host?.copy(
            authMode = authMode,
            roTokenName = roName,
            rwTokenName = rwName,
        )
    }
}

/** 令牌名冲突时加随机后缀再试一次；返回实际使用的名称与令牌。 */
private fun createTokenWithRetry(
    client: GiteaClient,
    url: String,
    username: String,
    password: String,
    name: String,
    scopes: List<String>,
): Pair<String, String> {
    // The requested name is tried first, and the name actually used is returned together with the
    // token so the caller can save it.
    return try {
        name to client.createToken(url, username, password, name, scopes)
    } catch (e: ApiException) {
        // Errors other than a name conflict, such as bad credentials, are rethrown unchanged.
        if (!client.isTokenNameConflict(e)) throw e
        // There is a single retry with a suffix from 1000 to 9999 inclusive, e.g.
        // "ralreza-ro-…-4821". A second conflict propagates to the caller.
        val retried = name + "-" + (1000..9999).random()
        retried to client.createToken(url, username, password, retried, scopes)
    }
}

/**
 * Falls back to the full URL when URI parsing throws or when the parsed URI has no host.
 */
private fun hostDisplayName(url: String): String {
    return runCatching { URI(url).host ?: url }.getOrDefault(url)
}

/*
 * Runs the upload form. An APK arrives from the document picker, the installed-app picker or a
 * shared Uri, is copied and parsed by load, and its label and version prefill the tag and new-repo
 * name. The target is either an existing repo from the list or a new one to create. For an
 * existing repo, a debounced effect checks the tag and disables the button on a conflict.
 * startUpload runs repo creation, app metadata, release and attachment steps in a non-cancellable
 * coroutine, reporting through the shared upload state and the current Call, which the cancel
 * button cancels. Every attempt is written to the upload history, and a failure that left a
 * release without its file opens a dialog offering to delete it.
 */
package com.ralreza.app.ui.screens

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.ralreza.app.data.SettingsStore
import com.ralreza.app.data.TrackingStore
import com.ralreza.app.data.UploadHistoryStore
import com.ralreza.app.net.ApkInfo
import com.ralreza.app.net.ApkInstaller
import com.ralreza.app.net.ApiException
import com.ralreza.app.net.ErrKind
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRelease
import com.ralreza.app.net.GiteaRepo
import com.ralreza.app.ui.components.ChoiceChip
import com.ralreza.app.ui.components.GlassAlertDialog
import com.ralreza.app.ui.components.GlassPanel
import com.ralreza.app.ui.components.GlassTextField
import com.ralreza.app.ui.components.InlineNotice
import com.ralreza.app.ui.components.MiniButton
import com.ralreza.app.ui.components.PrimaryButton
import com.ralreza.app.ui.components.ScreenHeader
import com.ralreza.app.ui.components.SectionRow
import com.ralreza.app.ui.components.VerticalGap
import com.ralreza.app.ui.components.clickableNoRipple
import com.ralreza.app.ui.navigation.TrackNavBarScroll
import com.ralreza.app.ui.theme.LocalPalette
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call

/** 上传页：选 APK → 选目标仓库 → 填 Tag 与说明 → 发布为版本附件；下方是上传记录。 */
@Composable
fun UploadScreen(
    repos: List<GiteaRepo>,
    tracking: TrackingStore,
    settings: SettingsStore,
    client: GiteaClient,
    host: String?,
    uploadHistory: UploadHistoryStore,
    onReposChanged: () -> Unit,
    sharedUri: Uri?,
    onSharedConsumed: () -> Unit,
) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once: the token lives in the Keystore and decrypting it on every recomposition is waste.
    val rwToken = remember { settings.rwToken }

    var apkFile by remember { mutableStateOf<File?>(null) }
    var apkInfo by remember { mutableStateOf<ApkInfo?>(null) }
    var loading by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var mode by remember { mutableStateOf(TargetMode.EXISTING) }
    var selectedRepo by remember { mutableStateOf<GiteaRepo?>(null) }
    // MutableState objects rather than delegates: createRepoFor and tagExists read them directly.
    val newRepoName = remember { mutableStateOf("") }
    val newRepoPrivate = remember { mutableStateOf(false) }
    val tagText = remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var tagCheck by remember { mutableStateOf<TagCheck>(TagCheck.None) }
    val upload = remember { mutableStateOf<UploadUi>(UploadUi.Idle) }
    val currentCall = remember { mutableStateOf<Call?>(null) }
    // Holds the repo of the latest attempt, including a newly created one, so the empty-release
    // dialog knows where to delete after the attempt ends.
    var lastRepo by remember { mutableStateOf<GiteaRepo?>(null) }
    // A cached copy of the store's list, refreshed after every add or clear. It is also a key of
    // the tag-check effect.
    var history by remember { mutableStateOf(uploadHistory.list()) }
    var showAppPicker by remember { mutableStateOf(false) }

    // 复制到缓存并解析；成功后按 APK 填默认 Tag / 仓库名
    fun load(copy: suspend () -> File) {
        // Each load first clears the previous file, info, error and upload result, so a stale
        // outcome never shows next to a new APK.
        scope.launch {
            loading = true; loadError = null; apkFile = null; apkInfo = null
            upload.value = UploadUi.Idle
            val result = runCatching {
                // Copy and parse both run on IO. A throw from either becomes loadError, using its
                // message or else its class name.
                withContext(Dispatchers.IO) { copy().let { it to ApkInstaller.parse(context, it) } }
            }
            loading = false
            result.onFailure { loadError = "读取失败：${it.message ?: it.javaClass.simpleName}" }
            // On failure the pair is null and the coroutine stops here, with the error already
            // set.
            val (file, info) = result.getOrNull() ?: return@launch
            apkFile = file
            // A null parse result keeps apkFile but leaves apkInfo null, so neither the info rows
            // nor the upload button become available.
            if (info == null) { loadError = "不是有效的 APK 文件"; return@launch }
            apkInfo = info
            // Prefill example: version "1.2 beta" gives tag "1.2beta", and a null version gives an
            // empty tag that must be typed. Label "My App!" gives repo name "My-App". A label with
            // no allowed characters becomes empty, and package "com.example.foo" then gives "foo".
            tagText.value = info.versionName.orEmpty().filterNot(Char::isWhitespace)
            // Gitea accepts only ASCII letters, digits, '-', '_' and '.', so a Chinese label
            // falls back to the last segment of the package name.
            newRepoName.value = info.label.orEmpty().replace(Regex("[^A-Za-z0-9_.-]+"), "-").trim('-')
                .ifBlank { info.packageName.substringAfterLast('.') }
        }
    }

    // 预选已绑定该包名的仓库；分享可能先于仓库列表到达，列表到了再选一次
    LaunchedEffect(apkInfo, repos.isEmpty()) {
        val info = apkInfo ?: return@LaunchedEffect
        // Picks the first repo whose tracking entry has the APK's package and switches back to
        // existing-repo mode. With no match the current choice is left as it is.
        repos.firstOrNull { tracking.get(it.fullName)?.packageName == info.packageName }
            ?.let { selectedRepo = it; mode = TargetMode.EXISTING }
    }

    // load only launches a coroutine, so onSharedConsumed runs before the copy finishes. The Uri
    // is already captured by the copy lambda by then.
    LaunchedEffect(sharedUri) {
        val uri = sharedUri ?: return@LaunchedEffect
        load { copyUri(context, uri) }
        onSharedConsumed()
    }
    // Cancelling the document picker yields a null Uri, and nothing is loaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { load { copyUri(context, it) } }
    }

    // In new-repo mode there is no target yet, so the tag check below resets to None.
    val targetRepo = if (mode == TargetMode.EXISTING) selectedRepo else null
    // history is a key so the tag is checked again after each attempt (a success takes it).
    LaunchedEffect(tagText.value, targetRepo, history) {
        val repo = targetRepo
        // Without a tag, target, host or token there is nothing to check, so no request is made.
        if (tagText.value.isBlank() || repo == null || host == null || rwToken == null) {
            tagCheck = TagCheck.None; return@LaunchedEffect
        }
        tagCheck = TagCheck.Checking
        // A debounce. Any change to a key restarts the effect and cancels this delay, so only a
        // 400 ms pause sends a lookup. A Conflict remembers which tag it was found for.
        delay(400)
        // A failed lookup doesn't block: the release call reports the real error.
        tagCheck = runCatching { withContext(Dispatchers.IO) { tagExists(client, host, rwToken, repo, tagText) } }
            .fold({ if (it) TagCheck.Conflict(tagText.value) else TagCheck.Free }, { TagCheck.None })
    }

    // 建仓（新建模式）→ 写应用元数据 → 建版本 → 传附件（最多重试 2 次）→ 记历史
    fun startUpload() {
        // Any missing prerequisite makes the call return silently. The button's enabled condition
        // normally keeps it from being reached.
        val info = apkInfo ?: return
        val file = apkFile ?: return
        val url = host ?: return
        val token = rwToken ?: return
        // Tag, notes and target are captured now, so edits made during the upload don't affect
        // this attempt.
        val tag = tagText.value
        val body = notes
        val existing = if (mode == TargetMode.EXISTING) selectedRepo else null
        // Not tied to the screen: the blocking calls go on after a tab switch, so the record must too.
        scope.launch(NonCancellable) {
            val startMs = System.currentTimeMillis()
            var repo = existing
            var release: GiteaRelease? = null
            // Each step announces its text with sent reset to 0 and the file size as total. The
            // same startMs is kept for the speed readout.
            val step = { text: String -> upload.value = UploadUi.Uploading(text, 0, file.length(), startMs) }
            val error = try {
                withContext(Dispatchers.IO) {
                    // A repo is created only when none was selected, and it is stored in repo
                    // straight away. A later failure still records it and triggers the list
                    // refresh.
                    val r = repo ?: run { step("创建仓库…"); createRepoFor(client, url, token, info, newRepoName, newRepoPrivate) }
                    repo = r
                    step("写入应用信息…")
                    applyAppMeta(client, url, token, r, info)
                    step("创建版本…")
                    val rel = createReleaseFor(client, url, token, r, tag, body)
                    // The release is kept once created. If the attachment then fails, it is
                    // reported as the empty release the dialog offers to delete.
                    release = rel
                    // attempt counts from 0 and is passed to uploadAttachment. Attempts 0, 1 and 2
                    // allow at most three sends.
                    var attempt = 0
                    while (true) {
                        try {
                            uploadAttachment(client, url, token, r, rel, file, attempt, startMs, upload, currentCall)
                            break
                        } catch (e: Exception) {
                            // A user cancel is final; only network/server failures are retried.
                            val kind = (e as? ApiException)?.kind
                            // The third failure is rethrown, as is any cancel or an error that is
                            // neither CONNECTION nor SERVER. Example: a CONNECTION error on
                            // attempt 0 loops again with attempt 1.
                            if (attempt >= 2 || currentCall.value?.isCanceled() == true ||
                                (kind != ErrKind.CONNECTION && kind != ErrKind.SERVER)) throw e
                            attempt++
                        }
                    }
                }
                // A null error is the success marker used below.
                null
            } catch (e: Exception) {
                // A cancelled Call turns any exception into the cancel message, whichever step
                // reported it.
                if (currentCall.value?.isCanceled() == true) "已取消上传" else e.message ?: e.javaClass.simpleName
            }
            // Clearing the Call hides the cancel button for the finished attempt.
            currentCall.value = null
            lastRepo = repo
            val rel = release
            if (error == null && rel != null) {
                upload.value = UploadUi.Success(rel)
                // Storing the package under the repo's full name is what the repo preselection
                // here and the detail screen's installed-version lookup read back.
                repo?.let { tracking.put(it.fullName, TrackingStore.Entry(info.packageName, info.versionName, rel.tagName, System.currentTimeMillis())) }
            } else {
                // rel is non-null only when the release was created, and that alone makes the
                // delete dialog appear.
                upload.value = UploadUi.Failed(error ?: "上传失败", rel)
            }
            // If creating the repo failed, the record falls back to the typed new repo name.
            uploadHistory.add(
                UploadHistoryStore.Record(
                    file.name, info.label.orEmpty(), info.packageName, info.versionName.orEmpty(), tag,
                    repo?.fullName ?: newRepoName.value.trim(), file.length(), System.currentTimeMillis(),
                    error == null, error.orEmpty(),
                )
            )
            // The new list also changes a key of the tag check, so the tag just used is re-checked
            // and now shows as taken.
            history = uploadHistory.list()
            // The caller refreshes when a repo was created or a release exists, whether the
            // attempt succeeded or left an empty release.
            if ((existing == null && repo != null) || rel != null) onReposChanged()
        }
    }

    val scroll = rememberScrollState()
    TrackNavBarScroll(scroll)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(scroll)
            .padding(horizontal = 22.dp),
    ) {
        VerticalGap(18.dp)
        ScreenHeader("上传", "把 APK 发布为仓库的版本附件")
        VerticalGap(18.dp)
        // The form stays visible without a host or token, but the upload button stays disabled.
        if (host == null || rwToken == null) {
            InlineNotice("尚未连接主机或缺少写入令牌，无法上传")
            VerticalGap(12.dp)
        }

        GlassPanel(contentPadding = PaddingValues(18.dp)) {
            SectionRow("安装包", "选择文件、已安装应用，或从其他应用分享过来", Icons.Filled.Android)
            VerticalGap(12.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The document picker is limited to the APK MIME type.
                MiniButton("选择文件", { picker.launch(arrayOf("application/vnd.android.package-archive")) }, Icons.Filled.FolderOpen)
                MiniButton("已安装应用", { showAppPicker = true }, Icons.Filled.Apps)
            }
            val info = apkInfo
            val file = apkFile
            when {
                loading -> { VerticalGap(10.dp); Text("正在读取…", color = p.textTertiary, style = MaterialTheme.typography.bodySmall) }
                // loadError is a delegated property, which can't be smart-cast, hence the non-null
                // assertion.
                loadError != null -> { VerticalGap(10.dp); InlineNotice(loadError!!) }
                info != null && file != null -> {
                    VerticalGap(10.dp)
                    InfoRow("应用", info.label ?: "—")
                    InfoRow("包名", info.packageName)
                    InfoRow("版本", "${info.versionName ?: "—"}（${info.versionCode}）")
                    // An empty ABI list is shown as a universal-build label.
                    InfoRow("ABI", info.abis.joinToString(" / ").ifEmpty { "通用" })
                    InfoRow("文件", "${file.name} · ${humanSize(file.length())}")
                }
            }
        }

        VerticalGap(16.dp)
        GlassPanel(contentPadding = PaddingValues(18.dp)) {
            SectionRow("目标仓库", "发布到已有仓库，或新建一个", Icons.Filled.Storage)
            VerticalGap(12.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TargetMode.entries.forEach { ChoiceChip(it.label, mode == it, { mode = it }) }
            }
            VerticalGap(10.dp)
            if (mode == TargetMode.EXISTING) {
                if (repos.isEmpty()) GlassPanel(content = ComposableSingletons.emptyRepoListContent)
                // Bounded height: a long repo list would otherwise push the rest of the form away.
                Column(Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
                    repos.forEach { repo ->
                        val chosen = repo.id == selectedRepo?.id
                        Row(
                            Modifier.fillMaxWidth().clickableNoRipple { selectedRepo = repo }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                if (chosen) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked, null,
                                tint = if (chosen) p.primary else p.textTertiary, modifier = Modifier.size(20.dp),
                            )
                            Text(
                                repo.fullName + if (repo.isPrivate) "（私有）" else "", Modifier.padding(start = 10.dp),
                                color = if (chosen) p.primary else p.textPrimary, style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            } else {
                // This field edits the same MutableState that createRepoFor reads when the upload
                // starts.
                GlassTextField(newRepoName.value, { newRepoName.value = it }, "仓库名", "字母、数字、- _ .", imeAction = ImeAction.Next)
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("私有仓库", color = p.textPrimary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    Switch(checked = newRepoPrivate.value, onCheckedChange = { newRepoPrivate.value = it })
                }
            }
        }

        VerticalGap(16.dp)
        GlassPanel(contentPadding = PaddingValues(18.dp)) {
            SectionRow("版本", "Tag 默认取 APK 的版本号，已存在的 Tag 不能再用", Icons.Filled.LocalOffer)
            VerticalGap(12.dp)
            // Copied to a local so the when below can smart-cast it.
            val check = tagCheck
            // Tags cannot contain whitespace, so it is dropped as it is typed.
            GlassTextField(
                tagText.value, { tagText.value = it.filterNot(Char::isWhitespace) }, "Tag", "如 1.2.0",
                imeAction = ImeAction.Next,
                errorMsg = (check as? TagCheck.Conflict)?.let { "Tag「${it.tag}」已存在，请换一个" },
                hint = when (check) {
                    TagCheck.Checking -> "正在检查 Tag…"
                    TagCheck.Free -> "Tag 可用"
                    else -> null
                },
            )
            VerticalGap(10.dp)
            GlassTextField(notes, { notes = it }, "更新说明", "可选，支持 Markdown", imeAction = ImeAction.Default, singleLine = false)
        }

        VerticalGap(16.dp)
        val state = upload.value
        when (state) {
            is UploadUi.Uploading -> GlassPanel(contentPadding = PaddingValues(18.dp)) {
                Text(state.step, color = p.textPrimary, style = MaterialTheme.typography.bodyMedium)
                VerticalGap(10.dp)
                // An unknown total (0) shows an empty bar instead of dividing by zero.
                LinearProgressIndicator({ if (state.total > 0) state.sent.toFloat() / state.total else 0f }, Modifier.fillMaxWidth(), color = p.primary)
                VerticalGap(8.dp)
                // Bytes per second since the start. Example: 3 MB sent in 1500 ms gives 2,097,152,
                // shown as "2.0 MB/s". The elapsed time is at least 1 ms, so the division never
                // hits zero.
                val speed = state.sent * 1000 / (System.currentTimeMillis() - state.startMs).coerceAtLeast(1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${humanSize(state.sent)} / ${humanSize(state.total)} · ${humanSize(speed)}/s",
                        color = p.textTertiary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f),
                    )
                    // The Call exists only while the attachment is sent; earlier steps can't be cancelled.
                    if (currentCall.value != null) MiniButton("取消", { currentCall.value?.cancel() }, tint = p.danger)
                }
            }
            is UploadUi.Success -> InlineNotice("已发布 ${state.release.tagName}，附件上传完成", tint = p.success)
            is UploadUi.Failed -> InlineNotice("上传失败：${state.message}")
            UploadUi.Idle -> Unit
        }
        if (state != UploadUi.Idle) VerticalGap(12.dp)
        // The button needs a host, token, parsed APK, non-blank tag and a valid target, with no
        // upload running. A tag check still running or a conflict also disables it.
        PrimaryButton(
            if (state is UploadUi.Uploading) "上传中…" else "上传",
            ::startUpload,
            modifier = Modifier.fillMaxWidth(),
            enabled = host != null && rwToken != null && apkInfo != null && state !is UploadUi.Uploading &&
                tagText.value.isNotBlank() && tagCheck !is TagCheck.Conflict && tagCheck != TagCheck.Checking &&
                (if (mode == TargetMode.EXISTING) selectedRepo != null else newRepoName.value.isNotBlank()),
        )

        VerticalGap(16.dp)
        GlassPanel(contentPadding = PaddingValues(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { SectionRow("上传记录", "最近 30 次，最新在前", Icons.Filled.History) }
                // Clearing writes through to the store and reloads the cached list, which also
                // re-triggers the tag check.
                if (history.isNotEmpty()) MiniButton("清空", { uploadHistory.clear(); history = uploadHistory.list() })
            }
            VerticalGap(10.dp)
            if (history.isEmpty()) Text("暂无上传记录", color = p.textTertiary, style = MaterialTheme.typography.bodySmall)
            history.forEach { r ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text(if (r.success) "✓" else "✗", color = if (r.success) p.success else p.danger, modifier = Modifier.padding(end = 10.dp))
                    Column(Modifier.weight(1f)) {
                        // A blank app label falls back to the package name.
                        Text("${r.appLabel.ifBlank { r.packageName }} ${r.versionName}", color = p.textPrimary, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "${r.repoFullName} · ${r.tag} · ${humanSize(r.sizeBytes)} · " +
                                SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(r.timeMs)),
                            color = p.textSecondary, style = MaterialTheme.typography.bodySmall,
                        )
                        Text(r.fileName, color = p.textTertiary, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (r.message.isNotBlank()) Text(r.message, color = p.danger, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        VerticalGap(90.dp)
    }

    if (showAppPicker) {
        InstalledAppPicker(
            onPick = { app -> showAppPicker = false; load { copyInstalledApp(context, app.label, app.sourceDir) } },
            onDismiss = { showAppPicker = false },
        )
    }

    // The release exists but holds no APK; offer to remove it so the repo doesn't show an empty version.
    val failed = upload.value as? UploadUi.Failed
    val emptyRelease = failed?.emptyRelease
    val repoOfRelease = lastRepo
    // The dialog needs a failure that left a release, the repo it sits in, and a host and token to
    // call with.
    if (failed != null && emptyRelease != null && repoOfRelease != null && host != null && rwToken != null) {
        AlertDialog(
            onDismissRequest = { upload.value = failed.copy(emptyRelease = null) },
            title = ComposableSingletons.attachmentUploadFailedTitle,
            text = { Text("版本 ${emptyRelease.tagName} 已创建，但附件没有传上去：${failed.message}\n要删除这个空版本吗？") },
            confirmButton = {
                MiniButton("删除空版本", {
                    // emptyRelease is cleared before the delete starts, which closes the dialog at
                    // once so it can't be confirmed twice.
                    upload.value = failed.copy(emptyRelease = null)
                    scope.launch {
                        val msg = runCatching {
                            withContext(Dispatchers.IO) { deleteEmptyRelease(client, host, rwToken, repoOfRelease, emptyRelease) }
                        }.fold({ "空版本已删除" }, { "删除空版本失败：${it.message}" })
                        // The outcome of the delete is appended to the original failure message.
                        upload.value = failed.copy(message = "${failed.message}（$msg）", emptyRelease = null)
                        onReposChanged()
                    }
                }, tint = p.danger)
            },
            dismissButton = { MiniButton("保留", { upload.value = failed.copy(emptyRelease = null) }) },
        )
    }
}

/** 已安装应用选择弹窗（仅非系统应用）。 */
@Composable
private fun InstalledAppPicker(onPick: (InstalledApp) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val p = LocalPalette.current
    // Null until the IO load finishes, which shows the loading line in place of the list.
    val apps by produceState<List<InstalledApp>?>(null) {
        value = withContext(Dispatchers.IO) { loadInstalledApps(context) }
    }
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = "选择已安装应用",
        confirmButton = { MiniButton("关闭", onDismiss) },
        content = {
            val list = apps
            if (list == null) Text("正在读取应用列表…", color = p.textTertiary, style = MaterialTheme.typography.bodySmall)
            else Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                list.forEach { app ->
                    Row(
                        Modifier.fillMaxWidth().clickableNoRipple { onPick(app) }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val icon = app.icon
                        // Apps whose icon couldn't be rendered get the generic Android icon.
                        if (icon != null) Image(icon, null, Modifier.size(32.dp))
                        else Icon(Icons.Filled.Android, null, Modifier.size(32.dp), tint = p.textTertiary)
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(app.label, color = p.textPrimary, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                            Text("${app.packageName} · ${app.versionName ?: "—"}", color = p.textTertiary,
                                style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        },
    )
}

/** 列出非系统应用（按名称排序）；阻塞，放到 IO 线程调用。 */
private fun loadInstalledApps(context: Context): List<InstalledApp> {
    val pm = context.packageManager
    // Flag 0 returns basic package info only. The deprecated int overload is used, and its warning
    // is suppressed.
    @Suppress("DEPRECATION")
    return pm.getInstalledPackages(0).mapNotNull { pi ->
        val ai = pi.applicationInfo ?: return@mapNotNull null
        // System apps are rarely something one publishes, and they would swamp the list.
        if ((ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0) return@mapNotNull null
        // The icon is rendered at 96×96. Any failure there gives a null icon instead of dropping
        // the app.
        InstalledApp(
            ai.loadLabel(pm).toString(), pi.packageName, pi.versionName, ai.sourceDir,
            runCatching { ai.loadIcon(pm).toBitmap(96, 96).asImageBitmap() }.getOrNull(),
        )
    }.sortedBy { it.label.lowercase() }
}

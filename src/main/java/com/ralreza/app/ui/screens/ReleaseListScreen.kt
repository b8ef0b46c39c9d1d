/*
 * Draws one repository's detail page as a single scrolling column: a header with icon, name and
 * installed version, a README panel, and one card per release whose assets offer download,
 * progress, install and retry controls. The screen fetches nothing itself. Releases, README,
 * download states and the icon and file loaders all arrive as parameters, and every tap goes back
 * out through a callback. While they are laid out, the two content sections write their y
 * positions into a shared anchor array. The section chips read that array to scroll, and a derived
 * state reads it to highlight the current chip. humanSize formats byte counts for asset sizes and
 * progress, and it is internal so the upload screen uses it too.
 */
package com.ralreza.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.InstallMobile
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.ralreza.app.data.TrackingStore
import com.ralreza.app.net.ApkInstaller
import com.ralreza.app.net.GiteaAsset
import com.ralreza.app.net.GiteaReadme
import com.ralreza.app.net.GiteaRelease
import com.ralreza.app.net.GiteaRepo
import com.ralreza.app.ui.DownloadUi
import com.ralreza.app.ui.ShowNavBarOnEnter
import com.ralreza.app.ui.components.ChoiceChip
import com.ralreza.app.ui.components.GlassBadge
import com.ralreza.app.ui.components.GlassPanel
import com.ralreza.app.ui.components.HairLine
import com.ralreza.app.ui.components.InlineNotice
import com.ralreza.app.ui.components.MarkdownText
import com.ralreza.app.ui.components.MiniButton
import com.ralreza.app.ui.components.VerticalGap
import com.ralreza.app.ui.navigation.BackPill
import com.ralreza.app.ui.navigation.LocalNavBarController
import com.ralreza.app.ui.navigation.TrackNavBarScroll
import com.ralreza.app.ui.theme.LocalPalette
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 仓库详情：图标、名称与已装版本，README，各版本附件的下载 / 安装；RepoSection 锚点跳转 */
@Composable
fun ReleaseListScreen(
    repo: GiteaRepo,
    releases: List<GiteaRelease>,
    busy: Boolean,
    releasesError: String?,
    readme: GiteaReadme?,
    readmeLoading: Boolean,
    readmeError: String?,
    tracking: TrackingStore,
    metaPackage: String?,
    downloads: Map<Long, DownloadUi>,
    onBack: () -> Unit,
    onDownload: (GiteaRelease, GiteaAsset) -> Unit,
    onReDownload: (GiteaRelease, GiteaAsset) -> Unit,
    onInstall: (File) -> Unit,
    loadIcon: suspend (GiteaRepo) -> File?,
    loadFile: suspend (String) -> ByteArray?,
) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    TrackNavBarScroll(scroll)
    LocalNavBarController.current?.let { ShowNavBarOnEnter(it) }

    // Coming back from the system installer resumes the activity; re-read the installed version then.
    var resumes by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resumes++ }
    // The package tracked for this repo wins over metaPackage. If both are null, installed stays
    // null and the header shows no installed badge.
    val pkg = tracking.get(repo.fullName)?.packageName ?: metaPackage
    // Keying remember on the resume counter re-queries the installed version on every ON_RESUME,
    // so a badge shows the new version after the installer returns.
    val installed = remember(pkg, resumes) { pkg?.let { ApkInstaller.installedVersion(context, it) } }

    // MarkdownText wants bytes or a failure: a missing file throws, so the image falls back to its alt text.
    val imageLoader: suspend (String) -> ByteArray = { path -> loadFile(path) ?: throw FileNotFoundException(path) }

    // Content y of each RepoSection part, by ordinal; plain ints, as only taps and scrolling read them.
    val anchors = remember(repo) { IntArray(RepoSection.entries.size) { -1 } }
    // anchors is a plain IntArray, so this derived state re-evaluates only when scroll.value or
    // scroll.maxValue change. The newest anchor value is picked up on the next scroll.
    val current by remember(repo) {
        derivedStateOf {
            // An anchor of -1 (not yet placed) or 0 fails the y > 0 test and keeps DETAIL.
            // Example: releases at y=1500 with maxValue 1200 switch to RELEASES only at scroll
            // 1200, the very bottom.
            val y = anchors[RepoSection.RELEASES.ordinal]
            // A short page can't scroll all the way to the releases, so the bottom counts as there.
            if (y > 0 && scroll.maxValue > 0 && scroll.value >= minOf(y, scroll.maxValue)) RepoSection.RELEASES
            else RepoSection.DETAIL
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(scroll)
            .padding(horizontal = 22.dp),
    ) {
        VerticalGap(14.dp)
        BackPill("返回", onBack)
        VerticalGap(14.dp)
        RepoHeader(repo, installed, loadIcon)
        VerticalGap(14.dp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip scrolls to its section's recorded offset. An anchor still at -1 is coerced
            // to 0, so tapping before layout scrolls to the top.
            RepoSection.entries.forEach { s ->
                ChoiceChip(s.label, s == current, { scope.launch { scroll.animateScrollTo(anchors[s.ordinal].coerceAtLeast(0)) } })
            }
        }
        VerticalGap(16.dp)

        // README 部分
        Column(Modifier.onGloballyPositioned { anchors[RepoSection.DETAIL.ordinal] = it.positionInParent().y.toInt() }) {
            when {
                readmeLoading -> LoadingLine("正在加载 README…")
                readme != null -> GlassPanel(contentPadding = PaddingValues(18.dp)) {
                    Text(readme.name, style = MaterialTheme.typography.labelMedium, color = p.textTertiary)
                    VerticalGap(10.dp)
                    MarkdownText(readme.content, imageLoader = imageLoader)
                }
                readmeError != null -> InlineNotice(readmeError)
            }
            if (readmeLoading || readme != null || readmeError != null) VerticalGap(20.dp)
        }

        // 版本部分
        Column(Modifier.onGloballyPositioned { anchors[RepoSection.RELEASES.ordinal] = it.positionInParent().y.toInt() }) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(RepoSection.RELEASES.label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = p.textPrimary)
                // The count badge appears only when there is at least one release.
                if (releases.isNotEmpty()) GlassBadge("${releases.size} 个")
            }
            VerticalGap(12.dp)
            // Busy beats an error, which beats the empty panel. At most one of them shows.
            when {
                busy -> LoadingLine("正在加载版本…")
                releasesError != null -> InlineNotice(releasesError)
                releases.isEmpty() -> GlassPanel(contentPadding = PaddingValues(20.dp)) {
                    Text("暂无发布版本", style = MaterialTheme.typography.titleMedium, color = p.textPrimary)
                    Spacer(Modifier.height(6.dp))
                    Text("仓库还没有 Release，可在「上传」页发布", style = MaterialTheme.typography.bodySmall, color = p.textTertiary)
                }
            }
            // The spacing follows only one of the status blocks above. With a plain list the cards
            // bring their own gaps.
            if (busy || releasesError != null || releases.isEmpty()) VerticalGap(12.dp)
            // Cards are drawn whatever the busy or error state. A reload with existing releases
            // therefore shows the loading line above the old list.
            releases.forEach { rel ->
                ReleaseCard(rel, downloads, imageLoader, { onDownload(rel, it) }, { onReDownload(rel, it) }, onInstall)
                VerticalGap(12.dp)
            }
        }

        VerticalGap(16.dp)
        HairLine()
        VerticalGap(90.dp)
    }
}

/** 头部：仓库图标（无则占位）、名称、描述、已装版本与私有标记 */
@Composable
private fun RepoHeader(repo: GiteaRepo, installed: String?, loadIcon: suspend (GiteaRepo) -> File?) {
    val p = LocalPalette.current
    // produceState starts at null and restarts per repo, so the placeholder shows until loadIcon
    // returns a file. Only the decode moves to the IO dispatcher. A null file, or a file
    // BitmapFactory can't decode, leaves the placeholder for good.
    val icon by produceState<ImageBitmap?>(null, repo) {
        value = loadIcon(repo)?.let { f -> withContext(Dispatchers.IO) { BitmapFactory.decodeFile(f.path) } }?.asImageBitmap()
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(56.dp).clip(RoundedCornerShape(16.dp)).background(p.fieldFill), contentAlignment = Alignment.Center) {
            val bmp = icon
            if (bmp != null) {
                Image(bmp, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Filled.Android, contentDescription = null, modifier = Modifier.size(30.dp), tint = p.primary)
            }
        }
        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                repo.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold,
                color = p.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (repo.description.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(repo.description, style = MaterialTheme.typography.bodySmall, color = p.textSecondary, lineHeight = 17.sp)
            }
            // The badge row and its spacer appear only when there is at least one badge to put in
            // it.
            if (installed != null || repo.isPrivate) {
                Spacer(Modifier.height(6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (installed != null) GlassBadge(text = "已装 v$installed", color = p.success)
                    if (repo.isPrivate) GlassBadge(text = "私有", icon = Icons.Filled.Lock)
                }
            }
        }
    }
}

/** 单个版本卡片：tag（与不同的标题）、发布时间、说明与附件 */
@Composable
private fun ReleaseCard(
    release: GiteaRelease,
    downloads: Map<Long, DownloadUi>,
    imageLoader: suspend (String) -> ByteArray,
    onDownload: (GiteaAsset) -> Unit,
    onReDownload: (GiteaAsset) -> Unit,
    onInstall: (File) -> Unit,
) {
    val p = LocalPalette.current
    GlassPanel(contentPadding = PaddingValues(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                release.tagName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold, color = p.textPrimary,
            )
            Text(relativeTime(release.createdAt), style = MaterialTheme.typography.labelSmall, color = p.textTertiary)
        }
        // The title line appears only when the release name is non-blank and differs from the tag.
        // Example: tag "1.2.0" with name "1.2.0" shows once.
        if (release.name.isNotBlank() && release.name != release.tagName) {
            Spacer(Modifier.height(2.dp))
            Text(release.name, style = MaterialTheme.typography.bodyMedium, color = p.textSecondary)
        }
        if (release.body.isNotBlank()) {
            VerticalGap(10.dp)
            MarkdownText(release.body, imageLoader = imageLoader)
        }
        // The divider separates notes from assets, so it appears only when there are assets.
        if (release.assets.isNotEmpty()) {
            VerticalGap(12.dp)
            HairLine()
        }
        release.assets.forEach { asset ->
            VerticalGap(12.dp)
            // Download state is looked up by asset id. An asset with no entry gets a null state
            // and so shows its download button.
            AssetRow(asset, downloads[asset.id], { onDownload(asset) }, { onReDownload(asset) }, onInstall)
        }
    }
}

/** 附件：名称与大小；按下载状态给 下载 / 进度 / 安装·重新下载 / 失败重试 */
@Composable
private fun AssetRow(
    asset: GiteaAsset,
    state: DownloadUi?,
    onDownload: () -> Unit,
    onReDownload: () -> Unit,
    onInstall: (File) -> Unit,
) {
    val p = LocalPalette.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Android, contentDescription = null, modifier = Modifier.size(18.dp), tint = p.primary)
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp, end = 8.dp)) {
            Text(
                asset.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium,
                color = p.textPrimary, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            Text(humanSize(asset.size), style = MaterialTheme.typography.labelSmall, color = p.textTertiary)
        }
        // Only the null state puts a button in the row. Each other state adds its controls on the
        // lines below the row.
        if (state == null) MiniButton(label = "下载", onClick = onDownload, icon = Icons.Filled.Download)
    }
    when (state) {
        null -> Unit
        is DownloadUi.Downloading -> {
            VerticalGap(8.dp)
            // An unknown length (total 0) gets the indeterminate bar and the received bytes alone.
            if (state.total > 0) {
                LinearProgressIndicator(
                    progress = { (state.received.toFloat() / state.total).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(), color = p.primary, trackColor = p.fieldFill,
                )
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = p.primary, trackColor = p.fieldFill)
            }
            Spacer(Modifier.height(4.dp))
            // With a known total the label reads "received / total"; otherwise only the received
            // amount is shown.
            val text = if (state.total > 0) "${humanSize(state.received)} / ${humanSize(state.total)}" else "已下载 ${humanSize(state.received)}"
            Text(text, style = MaterialTheme.typography.labelSmall, color = p.textTertiary)
        }
        is DownloadUi.Done -> {
            VerticalGap(8.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Done offers installing the downloaded file or fetching it again. Both Done and
                // Failed use onReDownload, never onDownload.
                MiniButton(label = "安装", onClick = { onInstall(state.file) }, icon = Icons.Filled.InstallMobile, tint = p.success)
                MiniButton(label = "重新下载", onClick = onReDownload, icon = Icons.Filled.Refresh)
            }
        }
        is DownloadUi.Failed -> {
            VerticalGap(8.dp)
            InlineNotice(state.message)
            VerticalGap(6.dp)
            MiniButton(label = "重试", onClick = onReDownload, icon = Icons.Filled.Refresh)
        }
    }
}

/** 加载中：小圈加一行提示 */
@Composable
private fun LoadingLine(text: String) {
    val p = LocalPalette.current
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = p.primary, strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.bodySmall, color = p.textTertiary)
    }
}

/** 字节数转可读大小：B / KB / MB / GB，一位小数 */
internal fun humanSize(bytes: Long): String {
    // Values under 1024 stay in bytes. Above that, the value divides by 1024 per unit until under
    // 1024 or at GB. Example: 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB", while 2 TiB stops
    // at "2048.0 GB". Locale.US keeps the decimal point a dot whatever the device language.
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    var v = bytes / 1024.0
    var i = 0
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    return String.format(Locale.US, "%.1f %s", v, units[i])
}

/*
 * Renders the signed-in account's repositories as a scrolling column of glass cards, with an
 * optional search box, pinned repos listed first, and badges on each card for pin, private and
 * install/update state. The caller owns all the data. The pin set, latest tags and installed
 * versions are all keyed by repository fullName, and pin toggles, refresh and opening a repo are
 * reported back through callbacks. Only the search text and whether the search box is open are
 * held here, in remembered state. The query filter runs before the pin sort, and relativeTime
 * turns each repo's update timestamp into a short age label.
 */
package com.ralreza.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.PushPin as OutlinedPushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralreza.app.net.GiteaRepo
import com.ralreza.app.net.VersionCompare
import com.ralreza.app.ui.components.GlassBadge
import com.ralreza.app.ui.components.GlassPanel
import com.ralreza.app.ui.components.GlassTextField
import com.ralreza.app.ui.components.HairLine
import com.ralreza.app.ui.components.ScreenHeader
import com.ralreza.app.ui.components.StatusPill
import com.ralreza.app.ui.components.VerticalGap
import com.ralreza.app.ui.components.clickableNoRipple
import com.ralreza.app.ui.navigation.TrackNavBarScroll
import com.ralreza.app.ui.theme.LocalPalette
import java.time.OffsetDateTime

/** 更新批示：已装最新（绿）/ 有更新 x.y.z（强调色）/ 已装未追踪（灰）；未装不显示 */
@Composable
private fun TrackBadge(latestTag: String?, installedVersion: String?) {
    // Repos that are not installed get no badge at all, even when a release tag is known.
    if (installedVersion == null) return
    val p = LocalPalette.current
    when {
        // Installed, but with no known latest tag: a neutral grey badge, since there is nothing to
        // compare against.
        latestTag == null -> GlassBadge(text = "已装", color = p.textSecondary)
        // Both strings pass through VersionCompare.extract before comparison. A non-negative
        // result is shown as up to date; otherwise the raw latest tag appears in the update badge.
        VersionCompare.compare(VersionCompare.extract(installedVersion), VersionCompare.extract(latestTag)) >= 0 ->
            GlassBadge(text = "已是最新", color = p.success)
        else -> GlassBadge(text = "有更新 $latestTag", color = p.accent)
    }
}

/** 相对时间：刚刚 / x分钟前 / x小时前 / x天前；解析失败退回 ISO 前 10 位 */
fun relativeTime(iso: String?): String {
    // Null or blank input gives an empty label rather than an exception.
    if (iso.isNullOrBlank()) return ""
    return try {
        // OffsetDateTime.parse needs an offset in the string; a missing offset or malformed text
        // throws and falls to the catch below.
        val t = OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        // Counts whole minutes elapsed, truncated by integer division. A timestamp in the future
        // gives a negative count and lands in the first branch.
        val mins = (System.currentTimeMillis() - t) / 60_000
        when {
            mins < 1 -> "刚刚"
            mins < 60 -> "$mins 分钟前"
            // Hours and days also truncate: 150 minutes gives 2 hours, and 3000 minutes gives 50
            // hours, so 2 days.
            mins < 60 * 24 -> "${mins / 60} 小时前"
            else -> "${mins / 60 / 24} 天前"
        }
    } catch (e: Exception) {
        // On any parse failure the first ten characters are shown, which for an ISO-8601 string is
        // the calendar date part.
        iso.take(10)
    }
}

/** 我的仓库：账号下全量仓库。置顶排前；搜索筛选；点整卡 → onOpenRepo；刷新交给 StatusPill */
@Composable
fun RepoListScreen(
    repos: List<GiteaRepo>,
    activeUrl: String?,
    dataTimeText: String,
    refreshing: Boolean,
    latestTags: Map<String, String>,
    installedVersions: Map<String, String>,
    pinned: Set<String>,
    onTogglePin: (GiteaRepo) -> Unit,
    onRefresh: () -> Unit,
    onOpenRepo: (GiteaRepo) -> Unit,
) {
    val p = LocalPalette.current
    // One scroll state drives the column below and is also handed to TrackNavBarScroll, so both
    // see the same position.
    val repoScroll = rememberScrollState()
    TrackNavBarScroll(repoScroll)

    // Search text and panel visibility survive recomposition through remember, but reset when the
    // screen leaves composition.
    var query by remember { mutableStateOf("") }
    var searchOpen by remember { mutableStateOf(false) }

    // Recomputed only when repos or query change. Matching is a case-insensitive substring test on
    // name, fullName or description. Surrounding whitespace in the query is ignored, and an empty
    // trimmed query returns the list unchanged.
    val filtered = remember(repos, query) {
        val q = query.trim()
        if (q.isEmpty()) repos else repos.filter {
            it.name.contains(q, true) || it.fullName.contains(q, true) || it.description.contains(q, true)
        }
    }
    // 置顶排前（stable 排序，各组内保持原顺序）
    val sorted = remember(filtered, pinned) {
        // pinned is a remember key, so a pin toggle reorders the list at once. Example: [a, B, c,
        // D] with B and D pinned becomes [B, D, a, c].
        filtered.sortedWith(compareBy { if (pinned.contains(it.fullName)) 0 else 1 })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(repoScroll)
            .padding(horizontal = 22.dp),
    ) {
        VerticalGap(18.dp)
        // The count badge shows the unfiltered total, not the number matching the query. It is
        // omitted when the account has no repos.
        ScreenHeader(
            title = "我的仓库",
            subtitle = "登录账号下的全量项目",
            badge = if (repos.isNotEmpty()) "${repos.size} 个" else null,
            right = {
                val desc = if (searchOpen) "收起搜索" else "搜索仓库"
                val tint = if (searchOpen || query.isNotBlank()) p.primary else p.textTertiary
                Icon(
                    Icons.Filled.Search,
                    contentDescription = desc,
                    modifier = Modifier
                        .size(24.dp)
                        .clickableNoRipple {
                            // Closing the search also clears the query, so the full list returns.
                            // The icon therefore stays highlighted only while the box is open.
                            searchOpen = !searchOpen
                            if (!searchOpen) query = ""
                        },
                    tint = tint,
                )
            },
        )
        VerticalGap(14.dp)

        // Refresh is delegated entirely to the pill; this screen only forwards the refreshing flag
        // and the onRefresh callback.
        StatusPill(
            title = activeUrl,
            timeText = dataTimeText,
            refreshing = refreshing,
            onRefresh = onRefresh,
        )
        VerticalGap(12.dp)

        AnimatedVisibility(visible = searchOpen) {
            Column {
                // Each keystroke writes query, which invalidates the filtered and sorted lists
                // above.
                GlassTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = "",
                    placeholder = "搜索仓库名或描述…",
                    leadingIcon = Icons.Filled.Search,
                    singleLine = true,
                    imeAction = ImeAction.Search,
                )
            }
        }
        // This gap follows searchOpen directly rather than the animation, so it appears and
        // disappears at once while the field animates in or out.
        if (searchOpen) VerticalGap(12.dp)

        // 空态
        if (sorted.isEmpty() && !refreshing) {
            // Shown only when nothing is listed and no refresh is running, so a load in progress
            // does not flash the empty message. The text tells an empty account apart from a query
            // with no matches.
            GlassPanel(contentPadding = PaddingValues(20.dp)) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    VerticalGap(12.dp)
                    Text(
                        text = if (query.isBlank()) "暂无仓库" else "没有匹配「$query」的仓库",
                        style = MaterialTheme.typography.titleMedium,
                        color = p.textPrimary,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = if (query.isBlank()) "下拉刷新，或检查账号下是否有项目" else "试试其他关键词",
                        style = MaterialTheme.typography.bodySmall,
                        color = p.textTertiary,
                    )
                    VerticalGap(12.dp)
                }
            }
        }

        // 仓库列表
        sorted.forEach { repo ->
            val isPinned = pinned.contains(repo.fullName)
            // Tapping the card opens the repo. The pin icon at the end has its own click handler
            // and toggles pinning instead.
            GlassPanel(
                onClick = { onOpenRepo(repo) },
                contentPadding = PaddingValues(18.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Folder,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(0.dp)
                            .size(22.dp),
                        tint = p.primary,
                    )
                    // Weight 1 gives the text column the width left between the folder icon and
                    // the pin toggle, so a long name is ellipsized instead of pushing the toggle
                    // off the card.
                    Column(modifier = Modifier
                        .weight(1f)
                        .padding(start = 10.dp)) {
                        Text(
                            text = repo.name,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = p.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // && binds tighter than ||, so the badge row appears when the repo is
                        // pinned, is private, or has both a latest tag and an installed version.
                        // An installed repo with no known tag that is neither pinned nor private
                        // gets no row, so TrackBadge's grey case only shows on pinned or private
                        // cards.
                        if (isPinned || repo.isPrivate || latestTags[repo.fullName] != null && installedVersions[repo.fullName] != null) {
                            Spacer(Modifier.height(4.dp))
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                if (isPinned) {
                                    GlassBadge(text = "置顶", color = p.accent, icon = Icons.Filled.PushPin)
                                }
                                if (repo.isPrivate) {
                                    GlassBadge(text = "私有", icon = Icons.Filled.Lock)
                                }
                                // 更新批示：只对已安装的显示
                                TrackBadge(latestTags[repo.fullName], installedVersions[repo.fullName])
                            }
                        }
                        // The description is capped at two lines, with no overflow setting given.
                        if (repo.description.isNotBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = repo.description,
                                style = MaterialTheme.typography.bodySmall,
                                color = p.textSecondary,
                                lineHeight = 17.sp,
                                maxLines = 2,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        // A blank or null updatedAt leaves only the prefix, since relativeTime
                        // returns an empty string.
                        Text(
                            text = "更新于 ${relativeTime(repo.updatedAt)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = p.textTertiary,
                        )
                    }
                    // 置顶切换
                    Icon(
                        if (isPinned) Icons.Filled.PushPin else Icons.Outlined.OutlinedPushPin,
                        contentDescription = if (isPinned) "取消置顶" else "置顶",
                        modifier = Modifier
                            .size(22.dp)
                            .clickableNoRipple { onTogglePin(repo) },
                        tint = if (isPinned) p.accent else p.textTertiary,
                    )
                }
            }
            VerticalGap(12.dp)
        }

        VerticalGap(16.dp)
        HairLine()
        // A fixed trailing space after the divider ends the scrollable content.
        VerticalGap(90.dp)
    }
}

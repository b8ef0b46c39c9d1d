/*
 * Composes the whole app. Session state lives in remembered Compose state: the server URL, the
 * repository list, the latest tag and installed version for each repo, download progress, and any
 * pending install warning. Local helper functions close over this state. refresh resolves a
 * reachable URL through resolveUrl, loads the repos, then calls fetchLatestTags, which recomputes
 * installed versions. Downloads go through downloadAsset, which records tracking data and copies
 * the APK to public storage, then installApk, whose pre-install checks may show the warning dialog
 * before doInstall. The network helpers return early until a login supplies a host, token and
 * active URL.
 */
package com.ralreza.app.ui

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.ralreza.app.ShareInbox
import com.ralreza.app.data.HostConfig
import com.ralreza.app.data.InstallerType
import com.ralreza.app.data.PinnedStore
import com.ralreza.app.data.SettingsStore
import com.ralreza.app.data.TrackingStore
import com.ralreza.app.data.UploadHistoryStore
import com.ralreza.app.net.ApiException
import com.ralreza.app.net.ApkInstaller
import com.ralreza.app.net.ErrKind
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaReadme
import com.ralreza.app.net.GiteaRelease
import com.ralreza.app.net.GiteaRepo
import com.ralreza.app.ui.components.AuroraBackground
import com.ralreza.app.ui.navigation.Destination
import com.ralreza.app.ui.navigation.FloatingNavBar
import com.ralreza.app.ui.navigation.LocalNavBarController
import com.ralreza.app.ui.navigation.NavBarController
import com.ralreza.app.ui.screens.HostLoginScreen
import com.ralreza.app.ui.screens.ReleaseListScreen
import com.ralreza.app.ui.screens.RepoListScreen
import com.ralreza.app.ui.screens.SettingsScreen
import com.ralreza.app.ui.screens.UploadScreen
import com.ralreza.app.ui.theme.RalreZaTheme
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Root composable. The stores, the client and all screen state are created once per composition
 * with remember, so they survive recomposition but not removal of this function from the tree.
 */
@Composable
fun RalreZaApp() {
    val context = LocalContext.current
    // The stores receive the application context, so they keep no reference to the hosting
    // activity.
    val settings = remember { SettingsStore(context.applicationContext) }
    val tracking = remember { TrackingStore(context.applicationContext) }
    val uploadHistory = remember { UploadHistoryStore(context.applicationContext) }
    val pinned = remember { PinnedStore(context.applicationContext) }
    // pinnedSet is a snapshot of the store. It changes only when the pin callback re-reads
    // pinned.list(), which makes the list screen recompose after a toggle.
    var pinnedSet by remember { mutableStateOf(pinned.list()) }
    // Repository icons are cached in this folder under the app cache directory, which is passed to
    // getRepoIconFile.
    val iconCacheDir = remember { File(context.cacheDir, "repo_icons") }
    var themeMode by remember { mutableStateOf(settings.themeMode) }
    val client = remember { GiteaClient() }
    // Coroutines launched from this scope are cancelled when RalreZaApp leaves composition.
    val scope = rememberCoroutineScope()

    var tab by remember { mutableStateOf(Destination.APPS) }
    // 是否为可返回的重新登录（区别于首次启动的登录）
    var showReauth by remember { mutableStateOf(false) }
    // A non-null selectedRepo shows the release detail screen in place of the tab content.
    var selectedRepo by remember { mutableStateOf<GiteaRepo?>(null) }

    // 收到分享的文件后自动切到上传页
    val shareUri by ShareInbox.uri.collectAsState()
    // Only a non-null URI switches the tab. When onSharedConsumed sets the inbox back to null, the
    // effect re-runs but leaves the tab unchanged.
    LaunchedEffect(shareUri) { if (shareUri != null) tab = Destination.UPLOAD }

    var repos by remember { mutableStateOf<List<GiteaRepo>>(emptyList()) }
    var releases by remember { mutableStateOf<List<GiteaRelease>>(emptyList()) }
    // busy, releasesError and the readme fields below belong only to the detail screen and are
    // reset each time a repository is opened.
    var busy by remember { mutableStateOf(false) }
    var releasesError by remember { mutableStateOf<String?>(null) }
    var readme by remember { mutableStateOf<GiteaReadme?>(null) }
    var readmeLoading by remember { mutableStateOf(false) }
    var readmeError by remember { mutableStateOf<String?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var lastError by remember { mutableStateOf<String?>(null) }
    // Holds the URL that resolveUrl last returned. It stays null until the first successful
    // refresh, so downloads, icons and detail loading do nothing before then.
    var activeUrl by remember { mutableStateOf<String?>(null) }
    // Starts from the persisted value, so the 60-second throttle and the "无缓存" text carry across
    // restarts.
    var lastRefreshAt by remember { mutableStateOf(settings.lastRefreshAt) }
    // Login is required at start when either the host or the read-only token is missing.
    var needsAuth by remember { mutableStateOf(settings.roToken == null || settings.host == null) }
    // repo.fullName -> 最新 release 的 tag
    var latestTags by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // repo.fullName -> 设备上该 APP 的 versionName（无则缺省）
    var installedVersions by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // repo.fullName -> 包名（追踪表无记录时用于查询已装版本）
    var appMeta by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // assetId -> DownloadUi（下载卡片的实时状态）
    val downloads = remember { mutableStateMapOf<Long, DownloadUi>() }

    // 安装风险确认对话框所需信息
    class InstallWarning(val file: File, val lines: List<String>)

    // 待确认的安装警告
    var installWarning by remember { mutableStateOf<InstallWarning?>(null) }
    // 最后一次 ON_PAUSE 的时间戳，回到前台时据此判断是否需要重新拉取
    var lastPausedAt by remember { mutableStateOf(0L) }

    // 列表页顶部的数据状态文案
    val statusText = remember(lastRefreshAt, lastError) {
        // 0 means no refresh has ever succeeded. For example, a refresh at 14:05 followed by a
        // failed one shows "数据 14:05（刷新失败，缓存）", because a failure sets lastError without touching
        // lastRefreshAt.
        if (lastRefreshAt == 0L) {
            "无缓存"
        } else {
            "数据 " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(lastRefreshAt)) +
                (if (lastError != null) "（刷新失败，缓存）" else "")
        }
    }

    // 只在本地重算各仓库对应 APP 的已装版本号，不请求网络
    fun refreshInstalled() {
        // The package name comes from the tracking entry first and from appMeta second. Repos with
        // neither, or whose app is not installed on the device, are left out of the map.
        installedVersions = repos.mapNotNull { r ->
            val pkg = tracking.get(r.fullName)?.packageName ?: appMeta[r.fullName] ?: return@mapNotNull null
            ApkInstaller.installedVersion(context, pkg)?.let { r.fullName to it }
        }.toMap()
    }

    // 并发拉取各仓库的最新 tag 与包名，写回 latestTags / appMeta 后重算已装版本
    fun fetchLatestTags(list: List<GiteaRepo>, url: String, token: String) {
        scope.launch {
            // Starts one IO job per repo. latestTag turns a failing lookup into a null tag instead
            // of failing the whole batch, and awaitAll waits for every job.
            val results = list.map { r ->
                async(Dispatchers.IO) { latestTag(client, url, token, r, tracking) }
            }.awaitAll()
            // Both maps are replaced wholesale, so a repo whose tag could not be fetched in this
            // batch loses its previous entry.
            latestTags = results.mapNotNull { (n, lt, _) -> lt?.let { n to it } }.toMap()
            appMeta = results.mapNotNull { (n, _, am) -> am?.let { n to it } }.toMap()
            android.util.Log.d("RalreZa", "fetchLatestTags done: tags=$latestTags meta=$appMeta")
            // Called after appMeta is reassigned, so the lookup sees the newly collected package
            // names.
            refreshInstalled()
        }
    }

    // 拉取仓库列表；非强制时 60 秒内不重复请求，鉴权失败时转到登录页
    fun refresh(force: Boolean) {
        val h = settings.host
        val token = settings.roToken
        android.util.Log.d(
            "RalreZa",
            "refresh(force=$force): host=${h != null} token=${token != null} lastRefreshAt=$lastRefreshAt"
        )
        // Without credentials there is nothing to fetch; the login flow supplies them.
        if (h == null || token == null) return
        val now = System.currentTimeMillis()
        // With force false and the last refresh 30 s ago, the call returns here; at 61 s ago it
        // proceeds. force = true skips this check.
        if (!force && now - lastRefreshAt < SettingsStore.REFRESH_DEBOUNCE_MS) return
        scope.launch {
            refreshing = true
            // Cleared at the start so the status text drops the failure suffix while a new attempt
            // runs.
            lastError = null
            try {
                // Tries the cached, primary and backup URLs in that order. Any ApiException it
                // throws lands in the catch below.
                val url = withContext(Dispatchers.IO) { resolveUrl(client, settings, h) }
                android.util.Log.d("RalreZa", "refresh: resolved url=$url")
                activeUrl = url
                val list = withContext(Dispatchers.IO) { client.listRepos(url, token) }
                android.util.Log.d("RalreZa", "refresh: got ${list.size} repos")
                repos = list
                // now was captured before the requests, so the throttle counts from the start of
                // this refresh. The value is also persisted.
                lastRefreshAt = now
                settings.lastRefreshAt = now
                // Runs as a separate coroutine, so refreshing is cleared before the tags and
                // installed versions arrive.
                fetchLatestTags(list, url, token)
            } catch (e: ApiException) {
                android.util.Log.d("RalreZa", "refresh failed: ${e.message}")
                lastError = e.message
                // An auth failure reopens login as a re-login, which can be backed out of because
                // showReauth is set.
                if (e.kind == ErrKind.AUTH) { needsAuth = true; showReauth = true }
            } catch (e: Exception) {
                // Other exceptions, such as a malformed response, also mark the data as stale.
                android.util.Log.d("RalreZa", "refresh crashed: ${e.javaClass.simpleName} ${e.message}")
                lastError = e.message ?: "刷新失败"
            } finally {
                // Placed in finally so the refresh indicator stops on every path.
                refreshing = false
            }
        }
    }

    LaunchedEffect(needsAuth) {
        // Runs on first composition and whenever needsAuth changes. After login it forces a
        // refresh only when no repos are loaded; otherwise the 60-second throttle applies.
        if (!needsAuth) refresh(repos.isEmpty())
    }

    // 回到前台时刷新已装版本；离开超过 60 秒则重新拉取
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // A value of 0 means the app was never paused, so the very first resume skips the
                // network refresh.
                Lifecycle.Event.ON_PAUSE -> lastPausedAt = System.currentTimeMillis()
                Lifecycle.Event.ON_RESUME -> {
                    // Installed versions are recomputed on every resume because apps may have been
                    // installed or removed while the app was in the background.
                    refreshInstalled()
                    // 离开 60 秒以上才重新拉取网络数据
                    if (lastPausedAt > 0 && System.currentTimeMillis() - lastPausedAt > 60_000) {
                        // For example, pausing at t and resuming at t+90 s calls refresh(false),
                        // which can still return early when lastRefreshAt is less than 60 s old.
                        refresh(false)
                    }
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the owner changes or this composable leaves the tree stops
        // events from writing into discarded state.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // 进入详情/重登录时拦截系统返回键
    BackHandler(selectedRepo != null) { selectedRepo = null }
    // Enabled only while no detail screen is open, so Back first closes the detail. Cancelling a
    // re-login returns to the main UI with the existing credentials.
    BackHandler(showReauth && selectedRepo == null) {
        showReauth = false
        needsAuth = false
    }

    // 按设置中选定的安装方式安装，并以 Toast 反馈回退/失败/静默安装结果
    fun doInstall(file: File) {
        // Both settings are read before launching, so the installer chosen at the time of the tap
        // is the one used.
        val t = settings.installerType; val pkg = settings.thirdPartyPkg
        scope.launch {
            val o = withContext(Dispatchers.IO) { installOutcome(context, file, t, pkg) }
            android.util.Log.d("RalreZa", "install: requested=${o.requested} used=${o.used} ok=${o.success} detail=${o.detail}")
            // A fallback is reported first and excludes the other toasts. A successful install
            // through any installer other than Shizuku or root shows no toast.
            if (o.fellBack) {
                Toast.makeText(context, "已回退系统安装器：${o.detail}", Toast.LENGTH_LONG).show()
            } else if (!o.success) {
                Toast.makeText(context, o.detail ?: "安装失败", Toast.LENGTH_LONG).show()
            } else if (o.used == InstallerType.SHIZUKU || o.used == InstallerType.ROOT) {
                Toast.makeText(context, "静默安装成功", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 安装前先做检查：有警告时弹框确认，否则直接安装
    fun installApk(file: File) {
        scope.launch {
            // Returns a list of warning lines and runs on the IO dispatcher. An empty list means
            // the install goes ahead directly.
            val checks = withContext(Dispatchers.IO) { installChecks(context, file) }
            if (checks.isNotEmpty()) {
                // Setting installWarning makes the dialog at the end of RalreZaApp appear;
                // doInstall then runs only if the user confirms.
                installWarning = InstallWarning(file, checks)
            } else doInstall(file)
        }
    }

    // Downloads one release asset into the app's external "apks" folder and tracks its progress
    // under assetId in downloads.
    fun downloadAsset(
        repo: GiteaRepo,
        release: GiteaRelease,
        assetId: Long,
        assetName: String,
    ) {
        val base = activeUrl ?: return
        val token = settings.roToken ?: return
        // Ignores repeated taps while this asset is downloading. A Done or Failed entry allows a
        // new attempt.
        if (downloads[assetId] is DownloadUi.Downloading) return
        val apkDir = context.getExternalFilesDir("apks")
        val dest = File(apkDir, assetName)
        val baseDir = (apkDir ?: File("")).canonicalFile
        // The canonical destination must sit inside the apks folder. An asset name such as
        // "../x.apk" resolves outside it and is rejected before any request.
        if (!dest.canonicalFile.path.startsWith(baseDir.path + File.separator)) {
            downloads[assetId] = DownloadUi.Failed("下载失败：文件名无效")
            return
        }
        // Set before launching so the card shows progress and the guard above takes effect at
        // once.
        downloads[assetId] = DownloadUi.Downloading(0, 0)
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Each progress callback replaces the map entry with the latest (done, total)
                    // pair; the map is snapshot state, so the card recomposes.
                    client.downloadAsset(base, token, repo.owner, repo.name, release.id, assetId, dest) { done, total ->
                        downloads[assetId] = DownloadUi.Downloading(done, total)
                    }
                }
                // 下载完成 - 解析包名/版本写追踪表，并复制到公共 Download/RalreZa
                ApkInstaller.parse(context, dest)?.let {
                    // Records the parsed package name, version name, release tag and current time
                    // for this repo. When parse returns null, no entry is written.
                    tracking.put(repo.fullName, TrackingStore.Entry(it.packageName, it.versionName, release.tagName, System.currentTimeMillis()))
                }
                // Runs on the IO dispatcher. A null result only means no toast is shown; the
                // download still counts as done.
                val publicCopy = withContext(Dispatchers.IO) { copyToPublicDownloads(context, dest, assetName) }
                // Set after the public-copy attempt, whatever its result.
                downloads[assetId] = DownloadUi.Done(dest)
                // 回到主线程提示保存位置并进入安装流程
                withContext(Dispatchers.Main) {
                    if (publicCopy != null) {
                        Toast.makeText(context, "已保存到 $publicCopy", Toast.LENGTH_SHORT).show()
                    }
                    // Goes through the pre-install checks, so a warning dialog may appear before
                    // installing.
                    installApk(dest)
                }
            } catch (e: ApiException) {
                // An ApiException message is shown as is; other exceptions get the "下载失败：" prefix.
                downloads[assetId] = DownloadUi.Failed(e.message ?: "下载失败")
            } catch (e: Exception) {
                downloads[assetId] = DownloadUi.Failed("下载失败：${e.message ?: "未知错误"}")
            }
        }
    }

    // 清除当前下载状态后重新下载
    fun reDownload(
        repo: GiteaRepo,
        release: GiteaRelease,
        assetId: Long,
        assetName: String,
    ) {
        // Removing the entry resets the card and clears the Downloading state that downloadAsset
        // checks.
        downloads.remove(assetId)
        downloadAsset(repo, release, assetId, assetName)
    }

    // 拉取仓库图标文件，失败返回 null
    suspend fun resolveRepoIcon(repo: GiteaRepo): File? {
        // Returns null when there is no active URL or token, and also when getRepoIconFile fails.
        val base = activeUrl ?: return null
        val token = settings.roToken ?: return null
        return withContext(Dispatchers.IO) {
            runCatching {
                client.getRepoIconFile(base, token, repo.owner, repo.name, repo.avatarUrl, iconCacheDir)
            }.getOrNull()
        }
    }

    // themeMode is state, so a change made on the settings screen recomposes everything inside
    // with the new theme.
    RalreZaTheme(themeMode) {
        // 共享的 FloatingNavBar 显隐控制器
        val navBarController = remember { NavBarController() }
        // 页面切换/导航切页时自动重新显示
        LaunchedEffect(tab, selectedRepo) { navBarController.show() }
        // Screens inside read this controller through LocalNavBarController to hide or show the
        // navigation bar.
        CompositionLocalProvider(LocalNavBarController provides navBarController) {
            Box(Modifier.fillMaxSize()) {
                AuroraBackground()

                // While needsAuth is true, only the login screen is composed.
                if (needsAuth) {
                    HostLoginScreen(
                        settings,
                        showReauth,
                        {
                            // Clears both flags and forces a refresh, bypassing the throttle, so
                            // the new credentials take effect immediately.
                            needsAuth = false
                            showReauth = false
                            refresh(true)
                        },
                        if (showReauth) {
                            {
                                // This back action is passed only for a re-login. The first-launch
                                // login receives null and offers no way back.
                                showReauth = false
                                needsAuth = false
                            }
                        } else null,
                    )
                } else {
                    Box(Modifier.fillMaxSize()) {
                        Box(Modifier.fillMaxSize()) {
                            val repo = selectedRepo
                            // tab keeps its value while the detail screen is shown, so closing the
                            // detail returns to the same tab.
                            if (repo != null) {
                                ReleaseListScreen(
                                    repo,
                                    releases,
                                    busy,
                                    releasesError,
                                    readme,
                                    readmeLoading,
                                    readmeError,
                                    tracking,
                                    appMeta[repo.fullName],
                                    downloads,
                                    { selectedRepo = null },
                                    { rel, asset -> downloadAsset(repo, rel, asset.id, asset.name) },
                                    { rel, asset -> reDownload(repo, rel, asset.id, asset.name) },
                                    { file -> installApk(file) },
                                    { r -> resolveRepoIcon(r) },
                                    { path ->
                                        val url = activeUrl
                                        // Raw-file loader for the detail screen. It returns null
                                        // when the URL or token is missing, or when the fetch
                                        // fails.
                                        val token = settings.roToken
                                        if (url == null || token == null) null
                                        else withContext(Dispatchers.IO) {
                                            runCatching {
                                                // Absolute http(s) refs are fetched directly;
                                                // anything else is a path within this repo.
                                                if (path.startsWith("http://") || path.startsWith("https://")) {
                                                    client.fetchUrlBytes(path, url, token)
                                                } else {
                                                    client.getRawFile(url, token, repo.owner, repo.name, path)
                                                }
                                            }.getOrNull()
                                        }
                                    },
                                )
                            } else {
                                when (tab) {
                                    Destination.APPS -> RepoListScreen(
                                        repos,
                                        activeUrl,
                                        statusText,
                                        refreshing,
                                        latestTags,
                                        installedVersions,
                                        pinnedSet,
                                        { pinnedSet = pinned.list(); pinned.toggle(it.fullName); pinnedSet = pinned.list() },
                                        { refresh(true) },
                                        { r ->
                                            selectedRepo = r
                                            // Reset before fetching so the detail screen never
                                            // shows the previous repository's releases or readme.
                                            releases = emptyList(); releasesError = null; busy = true
                                            readme = null; readmeError = null; readmeLoading = true
                                            scope.launch {
                                                val url = activeUrl
                                                val token = settings.roToken
                                                if (url != null && token != null) {
                                                    try {
                                                        // Only ApiException is caught here and turned into
                                                        // releasesError; the readme is fetched afterwards
                                                        // either way.
                                                        releases = withContext(Dispatchers.IO) { client.listReleases(url, token, r.owner, r.name) }
                                                    } catch (e: ApiException) {
                                                        releasesError = e.message
                                                    }
                                                    // Readme failures become null without setting
                                                    // readmeError.
                                                    readme = withContext(Dispatchers.IO) {
                                                        runCatching { client.getReadme(url, token, r.owner, r.name) }.getOrNull()
                                                    }
                                                }
                                                // Cleared even when the URL or token was missing and
                                                // nothing was fetched.
                                                busy = false
                                                readmeLoading = false
                                            }
                                        },
                                    )
                                    // Shares the same client and active URL. Repository changes
                                    // made there trigger a forced refresh.
                                    Destination.UPLOAD -> UploadScreen(
                                        repos = repos,
                                        tracking = tracking,
                                        settings = settings,
                                        client = client,
                                        host = activeUrl,
                                        uploadHistory = uploadHistory,
                                        onReposChanged = { refresh(true) },
                                        sharedUri = shareUri,
                                        onSharedConsumed = { ShareInbox.uri.value = null }
                                    )
                                    // A theme change updates state and persists it. Re-login keeps
                                    // loaded data, while logout clears stored settings and lists
                                    // and resets lastRefreshAt to 0, which shows "无缓存". Logout
                                    // opens the first-launch login, which has no back action.
                                    Destination.SETTINGS -> SettingsScreen(
                                        settings = settings,
                                        onThemeChange = { themeMode = it; settings.themeMode = it },
                                        onReauth = { needsAuth = true; showReauth = true },
                                        onReset = {
                                            settings.clearAll()
                                            repos = emptyList(); releases = emptyList(); activeUrl = null
                                            lastRefreshAt = 0L; needsAuth = true; showReauth = false
                                        }
                                    )
                                }
                            }
                        }

                        // 底部浮动导航栏；隐藏时向下滑出、显示时从下方滑入
                        AnimatedVisibility(
                            visible = !navBarController.hidden,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 18.dp),
                            enter = slideInVertically(tween(240)) { it } +
                                fadeIn(tween(200), initialAlpha = 0f),
                            exit = slideOutVertically(tween(200)) { it } +
                                fadeOut(tween(140), targetAlpha = 0f),
                        ) {
                            // Choosing a tab also closes any open detail screen and shows the
                            // navigation bar again.
                            FloatingNavBar(
                                selected = tab,
                                onSelect = {
                                    tab = it; selectedRepo = null
                                    navBarController.show()
                                },
                                Modifier.padding(horizontal = 18.dp),
                            )
                        }
                    }
                }
            }
        }
    }  // RalreZaTheme

    // The dialog appears while installWarning is non-null. Confirm clears it and calls doInstall
    // directly, so the checks do not run again; cancel or dismiss only clears it.
    installWarning?.let { warn ->
        AlertDialog(
            onDismissRequest = { installWarning = null },
            confirmButton = {
                TextButton(onClick = {
                    val file = warn.file
                    installWarning = null
                    doInstall(file)
                }) { Text("仍然安装") }
            },
            dismissButton = { TextButton(onClick = { installWarning = null }) { Text("取消") } },
            title = { Text("⚠️ 安装风险提示") },
            text = {
                Column {
                    // Each warning line is drawn in red, with 6 dp spacing below it.
                    warn.lines.forEach {
                        Text(it, color = Color(0xFFB3261E), fontSize = 13.sp)
                        Spacer(Modifier.height(6.dp))
                    }
                }
            },
        )
    }
}  // RalreZaApp

/**
 * Returns the first candidate URL that passes client.probe and stores it as lastGoodUrl for the
 * next call.
 */
suspend fun resolveUrl(client: GiteaClient, settings: SettingsStore, host: HostConfig): String =
    withContext(Dispatchers.IO) {
        // distinct removes repeats. For example, lastGood = primary = A with backup B gives [A,
        // B], so A is probed only once.
        val candidates = buildList {
            // The last URL that worked goes first, and blank entries are skipped.
            settings.lastGoodUrl?.takeIf { it.isNotBlank() }?.let(::add)
            if (host.primaryUrl.isNotBlank()) add(host.primaryUrl)
            if (host.backupUrl.isNotBlank()) add(host.backupUrl)
        }.distinct()
        var lastErr: ApiException? = null
        for (c in candidates) {
            try {
                client.probe(c)
                settings.lastGoodUrl = c
                return@withContext c
            } catch (e: ApiException) {
                lastErr = e
                // AUTH or FORBIDDEN stops trying further candidates and is rethrown; refresh turns
                // AUTH into a re-login. Other error kinds move on to the next candidate.
                if (e.kind == ErrKind.AUTH || e.kind == ErrKind.FORBIDDEN) throw e
            }
        }
        // Throws the last probe error. The generic CONNECTION error is thrown only when there were
        // no candidates at all.
        throw lastErr ?: ApiException(ErrKind.CONNECTION, "主机不可达：主地址与备地址均失败")
    }

// 把下载的 APK 复制一份到公共 Download/RalreZa 目录，Android 10+ 经 MediaStore 写入；低版本返回 null
fun copyToPublicDownloads(context: Context, file: File, displayName: String): String? {
    // Below Android 10 no public copy is made, and the caller then shows no saved-location
    // toast.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
    return runCatching {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        // MediaStore stores RELATIVE_PATH with a trailing slash, which is why the lookup
        // compares against "$relPath/".
        val relPath = Environment.DIRECTORY_DOWNLOADS + "/RalreZa"
        // 先删除同目录下同名的旧记录，再插入新文件
        resolver.query(
            collection, arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.RELATIVE_PATH}=? AND ${MediaStore.Downloads.DISPLAY_NAME}=?",
            arrayOf("$relPath/", displayName), null,
        )?.use { cur -> while (cur.moveToNext()) { val id = cur.getLong(0); runCatching { resolver.delete(ContentUris.withAppendedId(collection, id), null, null) } } }
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, displayName)
            put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive")
            put(MediaStore.Downloads.RELATIVE_PATH, relPath)
        }
        // If the insert yields no URI, or no output stream opens, the function returns null.
        // Any exception inside runCatching also becomes null.
        val uri = resolver.insert(collection, values) ?: return@runCatching null
        // On success it returns a path such as "Download/RalreZa/app.apk", which the caller
        // shows in a toast.
        resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } ?: return@runCatching null
        "$relPath/$displayName"
    }.getOrNull()
}

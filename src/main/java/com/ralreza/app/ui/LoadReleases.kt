/*
 * Loads a repository's releases and README into Compose state. The suspend overload reuses the
 * cached base URL or resolves it on the IO dispatcher, then runs the release fetch and loadReadme
 * side by side in the caller's scope. An ApiException is written to releasesError, and both
 * loading flags are cleared however the call ends.
 */
package com.ralreza.app.ui

import androidx.compose.runtime.MutableState
import com.ralreza.app.data.SettingsStore
import com.ralreza.app.net.ApiException
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaReadme
import com.ralreza.app.net.GiteaRelease
import com.ralreza.app.net.GiteaRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/** Load releases for [r], returning the parsed list. */
internal fun loadReleases(
    client: GiteaClient,
    url: String,
    token: String,
    r: GiteaRepo,
): List<GiteaRelease> = client.listReleases(url, token, r.owner, r.name)

/**
 * 拉取 release 列表 + README，两个请求并行。结束时（含出错）清除两个加载标记。
 */
@Suppress("LongParameterList")
internal suspend fun loadReleases(
    scope: CoroutineScope,
    settings: SettingsStore,
    activeUrl: MutableState<String?>,
    client: GiteaClient,
    r: GiteaRepo,
    releases: MutableState<List<GiteaRelease>>,
    readme: MutableState<GiteaReadme?>,
    releasesError: MutableState<String?>,
    releasesLoading: MutableState<Boolean>,
    readmeLoading: MutableState<Boolean>,
) {
    try {
        val base = activeUrl.value
            ?: withContext(Dispatchers.IO) { resolveRepoUrl(client, settings) }
        // Caching the resolved URL lets later calls skip resolution.
        activeUrl.value = base
        // Returning here still runs the finally block, so both loading flags clear even though
        // nothing is fetched.
        val ro = settings.roToken ?: return  // 没 token 不发请求

        // release 列表和 README 并行拉
        val relDeferred = scope.async(Dispatchers.IO) { loadReleases(client, base, ro, r) }
        val rmDeferred  = scope.async(Dispatchers.IO) { loadReadme(client, base, ro, r) }
        // Releases are awaited first, so if this throws, the README result is never stored.
        releases.value = relDeferred.await()
        readme.value   = rmDeferred.await()
    } catch (e: ApiException) {
        // Only ApiException is caught; any other exception propagates after the flags are cleared.
        releasesError.value = e.message
    } finally {
        releasesLoading.value = false
        readmeLoading.value = false
    }
}

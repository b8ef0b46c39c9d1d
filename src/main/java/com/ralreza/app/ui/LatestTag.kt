/*
 * Fetches a repository's latest release tag and, only for untracked repositories, the packageName
 * from its app metadata, keyed by the repo's full name.
 */
package com.ralreza.app.ui

import com.ralreza.app.data.TrackingStore
import com.ralreza.app.net.ApiException
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRepo

/**
 * 查询某仓库最新 release 的 tag；若该仓库尚未跟踪，则顺带读取应用元数据中的 packageName。
 */
fun latestTag(
    client: GiteaClient,
    url: String,
    token: String,
    repo: GiteaRepo,
    tracking: TrackingStore,
): Triple<String, String?, String?> {
    // API errors leave the tag null instead of failing the lookup.
    val tag = try {
        client.latestRelease(url, token, repo.owner, repo.name)?.tagName
    } catch (e: ApiException) {
        null
    }
    val pkg = if (tracking.get(repo.fullName) == null)
        // A blank packageName is returned as null.
        client.getAppMeta(url, token, repo.owner, repo.name)?.optString("packageName")?.takeIf { !it.isNullOrBlank() }
    else null
    return Triple(repo.fullName, tag, pkg)
}

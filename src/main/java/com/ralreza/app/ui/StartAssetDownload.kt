/*
 * Hands the repo's owner and name and the release id to the client, and itself writes only
 * Downloading entries, never a finished or failed one.
 */
package com.ralreza.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRelease
import com.ralreza.app.net.GiteaRepo
import java.io.File

/**
 * 启动 asset 下载：[GiteaClient.downloadAsset] 的进度回调写入 [downloads] map，UI 观察它渲染。
 */
@Suppress("LongParameterList")
internal fun startAssetDownload(
    client: GiteaClient,
    url: String,
    token: String,
    repo: GiteaRepo,
    release: GiteaRelease,
    assetId: Long,
    dest: File,
    downloads: SnapshotStateMap<Long, DownloadUi>,
) {
    // Each callback overwrites the entry keyed by assetId, so the map keeps just the latest done
    // and total for that asset.
    client.downloadAsset(
        url, token, repo.owner, repo.name, release.id, assetId, dest,
        onProgress = { done, total ->
            downloads[assetId] = DownloadUi.Downloading(done, total)
        },
    )
}

package com.ralreza.app.ui

import androidx.compose.runtime.MutableState

import com.ralreza.app.data.SettingsStore
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRepo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch [ref] (an absolute http(s) URL or a repo-relative path)
 * as bytes using the active RO token. Off-main IO dispatcher.
 */
internal suspend fun fetchRefBytes(
    ref: String,
    settings: SettingsStore,
    client: GiteaClient,
    repo: GiteaRepo,
    activeUrl: MutableState<String?>,
): ByteArray? = withContext(Dispatchers.IO) {
    val url = activeUrl.value
    val token = settings.roToken
    // With no active server URL or RO token, return null without calling the client.
    if (url == null || token == null) return@withContext null
    // Absolute http(s) refs are fetched directly; anything else is a path within this repo.
    if (ref.startsWith("http://") || ref.startsWith("https://")) {
        client.fetchUrlBytes(ref, url, token)
    } else {
        client.fetchRepoFileBytes(url, token, repo.owner, repo.name, ref)
    }
}

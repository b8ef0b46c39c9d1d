package com.ralreza.app.ui.screens

import com.ralreza.app.net.ApkInfo
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyAppMeta(
    client: GiteaClient, url: String, token: String, repo: GiteaRepo, info: ApkInfo,
) = withContext(Dispatchers.IO) {
    // Runs on Dispatchers.IO; a null label is sent as an empty string.
    client.ensureAppMeta(url, token, repo.owner, repo.name, info.packageName, info.label.orEmpty())
}

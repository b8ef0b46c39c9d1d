package com.ralreza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralreza.app.net.ApkInfo
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRepo

/**
 * Always creates a repo and never looks one up. The name is trimmed, and a null label becomes
 * empty.
 */
suspend fun createRepoFor(
    client: GiteaClient, url: String, token: String, info: ApkInfo,
    newRepoName: MutableState<String>, newRepoPrivate: MutableState<Boolean>,
): GiteaRepo = client.createRepo(
    url, token, newRepoName.value.trim(), info.label.orEmpty(),
    newRepoPrivate.value,
)

package com.ralreza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRepo

/**
 * True only when getTag returns non-null; reads tagText.value at call time.
 */
suspend fun tagExists(
    client: GiteaClient, url: String, token: String,
    repo: GiteaRepo, tagText: MutableState<String>,
): Boolean = client.getTag(url, token, repo.owner, repo.name, tagText.value) != null

package com.ralreza.app.ui.screens

import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRelease
import com.ralreza.app.net.GiteaRepo

/**
 * The tag string is passed twice, so both fields get the same value.
 */
suspend fun createReleaseFor(
    client: GiteaClient, url: String, token: String,
    repo: GiteaRepo, tag: String, body: String,
): GiteaRelease = client.createRelease(url, token, repo.owner, repo.name, tag, tag, body)

package com.ralreza.app.ui.screens

import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRelease
import com.ralreza.app.net.GiteaRepo

suspend fun deleteEmptyRelease(
    client: GiteaClient, url: String, token: String,
    repo: GiteaRepo, release: GiteaRelease,
) {
    // Deletes by release id alone and does not inspect the release's assets.
    client.deleteRelease(url, token, repo.owner, repo.name, release.id)
}

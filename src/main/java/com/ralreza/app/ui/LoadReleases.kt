package com.ralreza.app.ui

import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRelease
import com.ralreza.app.net.GiteaRepo

/** Load releases for [r], returning the parsed list. */
internal fun loadReleases(
    client: GiteaClient,
    url: String,
    token: String,
    r: GiteaRepo,
): List<GiteaRelease> = client.listReleases(url, token, r.owner, r.name)

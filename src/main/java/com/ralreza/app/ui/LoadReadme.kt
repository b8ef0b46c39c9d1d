package com.ralreza.app.ui

import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaReadme
import com.ralreza.app.net.GiteaRepo

/** Load the README for [r], returning null on failure. */
internal fun loadReadme(
    client: GiteaClient,
    url: String,
    token: String,
    r: GiteaRepo,
): GiteaReadme? = runCatching {
    // Any exception from getReadme becomes null, so failures never reach callers.
    client.getReadme(url, token, r.owner, r.name)
}.getOrNull()

package com.ralreza.app.ui

import com.ralreza.app.data.SettingsStore
import com.ralreza.app.net.GiteaClient

/** Resolve the server URL for the configured host. */
internal suspend fun resolveRepoUrl(
    client: GiteaClient,
    settings: SettingsStore,
): String = resolveUrl(client, settings, settings.host!!)

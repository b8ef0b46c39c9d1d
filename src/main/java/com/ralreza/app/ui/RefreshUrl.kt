package com.ralreza.app.ui

import com.ralreza.app.data.HostConfig
import com.ralreza.app.data.SettingsStore
import com.ralreza.app.net.GiteaClient

/**
 * 解析当前使用的 Gitea 根 URL。
 */
suspend fun refreshUrl(client: GiteaClient, store: SettingsStore, config: HostConfig): String =
    resolveUrl(client, store, config)

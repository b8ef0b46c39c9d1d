package com.ralreza.app.ui

import androidx.compose.runtime.MutableState

import com.ralreza.app.data.SettingsStore
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRepo

import java.io.File

/**
 * Resolve the icon file for [repo], using [iconCacheDir] as the cache
 * location.
 */
internal suspend fun loadRepoIcon(
    settings: SettingsStore,
    activeUrl: MutableState<String?>,
    client: GiteaClient,
    iconCacheDir: File,
    repo: GiteaRepo,
): File? = resolveRepoIcon(settings, activeUrl, client, iconCacheDir, repo)

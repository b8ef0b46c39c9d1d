package com.ralreza.app.ui.screens

import com.ralreza.app.net.GiteaClient

/** 轻量探测某个地址是否可达。 */
internal suspend fun probeUrl(client: GiteaClient, target: String): Boolean =
    runCatching { client.probe(target) }.isSuccess

package com.ralreza.app.ui

import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRepo

/** 列出当前用户的仓库。 */
fun myRepoList(client: GiteaClient, url: String, token: String): List<GiteaRepo> =
    client.listRepos(url, token)

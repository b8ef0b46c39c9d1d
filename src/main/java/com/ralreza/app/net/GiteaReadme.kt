package com.ralreza.app.net

/**
 * 仓库 README：文件名、路径与内容。
 */
data class GiteaReadme(
    val name: String,
    val path: String,
    val content: String,
)

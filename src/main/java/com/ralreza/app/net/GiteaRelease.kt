package com.ralreza.app.net

/** 一次 Release（tag + 资产列表）。 */
data class GiteaRelease(
    val id: Long,
    val tagName: String,
    val name: String,
    val body: String,
    val createdAt: String,
    val assets: List<GiteaAsset>,
)

package com.ralreza.app.ui.screens

/** 一次探测的结果（实际可达的地址、两条线路是否通、服务版本）。 */
internal data class ProbeOutcome(
    val activeUrl: String,
    val primaryOk: Boolean,
    val backupOk: Boolean,
    val version: String,
)

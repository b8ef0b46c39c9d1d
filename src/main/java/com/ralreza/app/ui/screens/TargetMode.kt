package com.ralreza.app.ui.screens

/** 目标仓库模式：新建或已有。 */
enum class TargetMode(val label: String) { NEW("新建仓库"), EXISTING("已有仓库") }

/*
 * Enumerates two repository-page sections, each carrying its displayed label.
 */
package com.ralreza.app.ui.screens

/** 仓库页内子模块的锚点。 */
enum class RepoSection(val label: String) {
    DETAIL("应用详情"),
    RELEASES("版本"),
}

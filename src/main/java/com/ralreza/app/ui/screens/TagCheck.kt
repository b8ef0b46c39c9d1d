package com.ralreza.app.ui.screens

/** Tag 的唯一性校验结果。 */
sealed class TagCheck {
    /** 正在核验 Tag 是否已存在。 */
    data object Checking : TagCheck()

    /** 该 Tag 已被占用。 */
    data class Conflict(val tag: String) : TagCheck()

    /** 该 Tag 尚未被占用。 */
    data object Free : TagCheck()

    /** 没有需要校验的 Tag。 */
    data object None : TagCheck()
}

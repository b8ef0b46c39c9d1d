package com.ralreza.app.data

/** 安装器选择 — 默认系统安装器，可选 Shizuku/Root/第三方安装器。 */
enum class InstallerType(val label: String) {
    /** 系统安装器 — 默认 */
    SYSTEM("系统安装器"),
    /** Shizuku — 需 Shizuku 授权 */
    SHIZUKU("Shizuku"),
    /** Root 安装 */
    ROOT("Root"),
    /** 指定第三方安装器(应用ID) */
    THIRD_PARTY("第三方安装器");
}

package com.ralreza.app.ui

import android.content.Context
import com.ralreza.app.data.InstallerType
import com.ralreza.app.net.InstallOutcome
import com.ralreza.app.net.InstallRouter
import java.io.File

/**
 * 调用 [InstallRouter.install] 执行安装。
 */
internal fun installOutcome(
    context: Context,
    file: File,
    type: InstallerType,
    thirdPkg: String,
): InstallOutcome = InstallRouter.install(context, file, type, thirdPkg)

package com.ralreza.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ralreza.app.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * APK 下载完成后：有公开路径时 toast 落盘路径，然后触发安装流程。
 */
@Suppress("LongParameterList")
internal fun showSavedAndInstall(
    publicPath: String?,
    context: Context,
    dest: File,
    scope: CoroutineScope,
    installWarning: MutableState<InstallWarning?>,
    settings: SettingsStore,
) {
    // No toast when publicPath is null.
    if (publicPath != null) {
        Toast.makeText(context, "已保存到 $publicPath", Toast.LENGTH_LONG).show()
    }
    // Installation always starts from dest, whether or not a public copy exists.
    installApk(scope, context, installWarning, settings, dest)
}

package com.ralreza.app.ui

import android.content.Context
import java.io.File

/**
 * 将已下载的文件复制到公共 Download 目录，返回复制后的路径；低于 Android 10 或失败时为 null。
 */
fun publicPath(dest: File, assetName: String, context: Context): String? {
    // Copying and naming are delegated; this only passes the arguments through.
    return copyToPublicDownloads(context, dest, assetName)
}

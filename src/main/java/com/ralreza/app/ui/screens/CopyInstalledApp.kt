package com.ralreza.app.ui.screens

import android.content.Context
import java.io.File

/**
 * Always writes cacheDir/uploads/<label>.apk, replacing an earlier copy with the same label.
 */
suspend fun copyInstalledApp(context: Context, label: String, sourceDir: String): File =
    File(File(context.cacheDir, "uploads").apply { mkdirs() }, "$label.apk").also {
        File(sourceDir).copyTo(it, overwrite = true)
    }

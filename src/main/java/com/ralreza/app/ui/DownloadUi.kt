/*
 * Models a download's state: bytes received of a total, the finished file, or a failure message.
 */
package com.ralreza.app.ui

import java.io.File

sealed class DownloadUi {
    data class Downloading(val received: Long, val total: Long) : DownloadUi()
    data class Done(val file: File) : DownloadUi()
    data class Failed(val message: String) : DownloadUi()
}

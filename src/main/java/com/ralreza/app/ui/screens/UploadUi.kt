/*
 * Models the upload screen's states as a closed set: idle, uploading with byte progress, succeeded
 * with a release, or failed.
 */
package com.ralreza.app.ui.screens

import com.ralreza.app.net.GiteaRelease

sealed class UploadUi {
    data object Idle : UploadUi()
    data class Uploading(val step: String, val sent: Long, val total: Long, val startMs: Long) : UploadUi()
    data class Success(val release: GiteaRelease) : UploadUi()
    /**
     * A failure may carry no release, since emptyRelease is nullable.
     */
    data class Failed(val message: String, val emptyRelease: GiteaRelease?) : UploadUi()
}

package com.ralreza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralreza.app.net.GiteaAsset
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.net.GiteaRelease
import com.ralreza.app.net.GiteaRepo
import java.io.File
import okhttp3.Call

/**
 * Attempt 0 shows the first-upload text, later attempts show "n/2". startMs passes through
 * unchanged, so every report shares one start time.
 */
suspend fun uploadAttachment(
    client: GiteaClient, url: String, token: String,
    repo: GiteaRepo, release: GiteaRelease, file: File, attempt: Int, startMs: Long,
    upload: MutableState<UploadUi>, currentCall: MutableState<Call?>,
): GiteaAsset = client.uploadAsset(
    url, token, repo.owner, repo.name, release.id, file,
    { sent, total ->
        upload.value = UploadUi.Uploading(
            if (attempt == 0) "上传附件…" else "重试上传附件（第 $attempt/2 次）…",
            sent, total, startMs,
        )
    },
    // Keep the running call so the upload can be cancelled
    { call -> currentCall.value = call },
)
